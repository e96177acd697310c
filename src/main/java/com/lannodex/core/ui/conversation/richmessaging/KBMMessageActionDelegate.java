/*
 * Set by the host app (LannoDexManager.setMessageActionDelegate) to take every rich-message
 * action in place of the kit's own handling. The arguments are those of KBMRichMessageListener.
 */
package com.lannodex.core.ui.conversation.richmessaging;

import android.content.Context;

import com.lannodex.core.api.conversation.Message;

import java.util.Map;

public interface KBMMessageActionDelegate {
    void onAction(Context context, String action, Message message, Object data, Map<String, String> replyMetadata);
}
