/*
 * Asks the server whether the user has an open conversation: onSuccess(Boolean), or onError with
 * the exception.
 */
package com.lannodex.core.api.account.user;

import android.content.Context;

import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.listeners.KBMCallback;

public class CheckOpenConversationsAsyncTask extends KBMAsyncTask<Void, Boolean> {

    private final Context context;
    private final KBMCallback callback;
    private Exception error;

    public CheckOpenConversationsAsyncTask(Context context, KBMCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground() {
        try {
            return !ChannelClientService.getInstance(context).getOpenChannels().isEmpty();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Boolean hasOpen) {
        if (callback == null) return;
        if (hasOpen != null) callback.onSuccess(hasOpen);
        else callback.onError(error);
    }
}
