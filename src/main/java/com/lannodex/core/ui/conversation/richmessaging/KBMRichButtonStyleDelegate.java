/*
 * Set by the host app (LannoDexManager.setRichMessageButtonStyleDelegate) to style rich-message
 * buttons. The bundle holds colour ints under RichButtonStyleDelegateHelper.KEY_* ; null or a
 * missing key keeps the default style.
 */
package com.lannodex.core.ui.conversation.richmessaging;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.lannodex.core.api.conversation.Message;

public interface KBMRichButtonStyleDelegate {
    @Nullable
    Bundle getRichButtonStyle(Message message, int templateId);
}
