/*
 * Syncs the messages, then counts the received ones not read yet; a failed sync reaches
 * onFailure.
 */
package com.lannodex.core.api.conversation;

import android.content.Context;

import com.lannodex.commons.LannoDexService;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.listeners.KBMCallbackTask;
import com.lannodex.core.listeners.KBMGenericCallback;

import java.io.IOException;

public class KBMTotalUnreadCountTask extends KBMCallbackTask<Integer> {

    private final Context context;

    public KBMTotalUnreadCountTask(Context context, KBMGenericCallback<Integer, Exception> callback) {
        super(callback);
        // Holds the context that LannoDexService.getContext gives, not the caller's.
        this.context = LannoDexService.getContext(context);
    }

    @Override
    protected Integer call() throws IOException {
        // The sync runs first so the count includes messages that arrived on the server; an
        // IOException here ends call before any counting.
        new LannoDexConversationService(context).syncMessages();
        // The count comes only from the local database, after the sync has stored the new
        // messages.
        return new MessageDatabaseService(context).getTotalUnreadCount();
    }
}
