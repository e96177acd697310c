/*
 * Callback contract for showing a conversation's latest message with its formatted time, or
 * removing a conversation.
 */
package com.lannodex.core.ui.conversation;

import com.lannodex.core.api.conversation.Message;

public interface MessageCommunicator {
    void updateLatestMessage(Message message, String formattedCreatedAtTime);

    void removeConversation(Message previousMessage, String countryCode);
}
