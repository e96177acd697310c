/*
 * Receives a rich-message action that RichMessageActionProcessor does not handle itself: a reply
 * (quick reply, button or dropdown choice) whose text is data and whose metadata the reply message
 * carries, so the adapter can tell the rich message has been answered.
 */
package com.lannodex.core.ui.conversation.richmessaging.callbacks;

import android.content.Context;

import com.lannodex.core.api.conversation.Message;

import java.util.Map;

public interface KBMRichMessageListener {
    void onAction(Context context, String action, Message message, Object data, Map<String, String> replyMetadata);
}
