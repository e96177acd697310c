/*
 * Sends a message on behalf of a list row, for example when a failed attachment is retried.
 */
package com.lannodex.core.ui.conversation.activity;

import com.lannodex.core.api.conversation.Message;

public interface KBMSendMessageInterface {
    void sendMessage(Message message);
}
