/*
 * Set by the host app (LannoDexManager.setConversationDelegate) to hear of each message received
 * in a sync.
 */
package com.lannodex.core.api.conversation;

public interface KBMConversationDelegate {
    void onMessageReceived(Message message);
}
