/*
 * Colours shared by attachment rows.
 */
package com.lannodex.core.ui.attachmentview;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.R;

public class KBMAttachmentUtils {

    /**
     * The text colour of the bubble the message is drawn in, so icons and progress read on it.
     */
    public static int getColorForUiElements(Context context, Message message) {
        return message.isTypeOutbox()
                ? MaterialColors.getColor(context, R.attr.sentMessageTextColor, ContextCompat.getColor(context, R.color.sentMessageTextColor))
                : MaterialColors.getColor(context, R.attr.receivedMessageTextColor, ContextCompat.getColor(context, R.color.receivedMessageTextColor));
    }
}
