/*
 * What a download reports to: the row's context and the message it shows. The row's size is
 * taken but not needed, as an AttachmentView scales the image to its own width.
 */
package com.lannodex.core.api.attachment;

import android.content.Context;

import com.lannodex.core.api.conversation.Message;

public class AttachmentViewProperties {

    private final Context context;
    private final Message message;

    public AttachmentViewProperties(int width, int height, Context context, Message message) {
        this.context = context;
        this.message = message;
    }

    public Context getContext() {
        return context;
    }

    public Message getMessage() {
        return message;
    }
}
