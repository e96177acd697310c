/*
 * Routes a rich-message action: to the host's KBMMessageActionDelegate when one is set, else a link
 * (data: a Bundle with "linkUrl" and "fromTrustedSource") opens through KBMLinkPreview.OpenLinkTask
 * and any other action goes to the screen's KBMRichMessageListener, which sends the reply.
 */
package com.lannodex.core.ui.conversation.richmessaging;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.conversation.richmessaging.callbacks.KBMRichMessageListener;
import com.lannodex.core.ui.conversation.richmessaging.views.KBMLinkPreview;

import java.util.Map;

public class RichMessageActionProcessor {
    public static final String ACTION_QUICK_REPLY = "quickReply";
    public static final String ACTION_LINK = "link";
    public static final String ACTION_DROPDOWN = "dropdown";

    private static KBMMessageActionDelegate messageActionDelegate;

    public static void setMessageActionDelegate(@Nullable KBMMessageActionDelegate delegate) {
        messageActionDelegate = delegate;
    }

    public static void process(Context context, String action, Message message, Object data,
                               Map<String, String> replyMetadata, @Nullable KBMRichMessageListener listener) {
        KBMMessageActionDelegate delegate = messageActionDelegate;
        if (delegate != null) {
            delegate.onAction(context, action, message, data, replyMetadata);
        } else if (ACTION_LINK.equals(action)) {
            KBMLinkPreview.OpenLinkTask.openUrl(context, (Bundle) data);
        } else if (listener != null) {
            listener.onAction(context, action, message, data, replyMetadata);
        }
    }
}
