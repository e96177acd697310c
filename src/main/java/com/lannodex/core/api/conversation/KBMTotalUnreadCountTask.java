/*
 * Syncs the messages, then counts the received ones not read yet; a failed sync reaches
 * onFailure.
 */
package com.lannodex.core.api.conversation;

import android.content.Context;

import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.listeners.KBMGenericCallback;

public class KBMTotalUnreadCountTask extends KBMAsyncTask<Void, Integer> {

    private final Context context;
    private final KBMGenericCallback<Integer, Exception> callback;
    private Exception error;

    public KBMTotalUnreadCountTask(Context context, KBMGenericCallback<Integer, Exception> callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground() {
        try {
            new LannoDexConversationService(context).syncMessages();
            return new MessageDatabaseService(context).getTotalUnreadCount();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (callback == null) return;
        if (count != null) callback.onSuccess(count);
        else callback.onFailure(error);
    }
}
