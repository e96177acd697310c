/*
 * Asks the server whether the user has an open conversation: onSuccess(Boolean), or onError with
 * the exception.
 */
package com.lannodex.core.api.account.user;

import android.content.Context;

import com.lannodex.commons.LannoDexService;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.listeners.KBMCallback;
import com.lannodex.core.listeners.KBMCallbackTask;

import java.io.IOException;

/**
 * Gives true when the user has at least one open channel and false when there is none.
 */
public class CheckOpenConversationsAsyncTask extends KBMCallbackTask<Boolean> {

    private final Context context;

    public CheckOpenConversationsAsyncTask(Context context, KBMCallback callback) {
        super(callback);
        this.context = LannoDexService.getContext(context);
    }

    @Override
    protected Boolean call() throws IOException {
        // Any IOException from the channel query is thrown on out of call instead of being turned
        // into a false result.
        return !ChannelClientService.getInstance(context).getOpenChannels().isEmpty();
    }
}
