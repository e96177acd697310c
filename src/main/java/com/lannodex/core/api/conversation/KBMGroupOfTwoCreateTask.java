/*
 * Creates a conversation of the user and the agent on the server (POST /v1/conversations) and
 * keeps it locally; the listener hears the channel, or of the failure.
 */
package com.lannodex.core.api.conversation;

import android.content.Context;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.channel.service.ChannelService;

public class KBMGroupOfTwoCreateTask extends KBMAsyncTask<Void, Channel> {

    public interface ChannelCreateListener {
        void onSuccess(Channel channel);

        void onFailure();
    }

    private final Context context;
    private final String title;
    private final ChannelCreateListener listener;

    public KBMGroupOfTwoCreateTask(Context context, String title, ChannelCreateListener listener) {
        this.context = LannoDexService.getContext(context);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected Channel doInBackground() throws Exception {
        return ChannelService.getInstance(context).getChannel(ChannelClientService.getInstance(context).createChannel(title));
    }

    @Override
    protected void onPostExecute(Channel channel) {
        if (channel != null) listener.onSuccess(channel);
        else listener.onFailure();
    }
}
