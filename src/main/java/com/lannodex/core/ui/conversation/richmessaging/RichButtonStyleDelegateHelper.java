/*
 * Holds the host's KBMRichButtonStyleDelegate and applies its style bundle to a button.
 */
package com.lannodex.core.ui.conversation.richmessaging;

import android.content.res.ColorStateList;
import android.os.Bundle;

import com.google.android.material.button.MaterialButton;
import com.lannodex.core.api.conversation.Message;

/**
 * The delegate sits in one static field shared by every caller in the process, so the last
 * setRichButtonStyleDelegate call applies to all buttons, and passing null turns styling off.
 */
public class RichButtonStyleDelegateHelper {
    public static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_TEXT_COLOR = "textColor";
    public static final String KEY_STROKE_COLOR = "strokeColor";

    private static KBMRichButtonStyleDelegate richButtonStyleDelegate;

    public static void setRichButtonStyleDelegate(KBMRichButtonStyleDelegate delegate) {
        richButtonStyleDelegate = delegate;
    }

    public static void applyStyle(MaterialButton button, Message message, int templateId) {
        // The field is read once into a local, so the null check and the call use the same
        // delegate.
        KBMRichButtonStyleDelegate delegate = richButtonStyleDelegate;
        Bundle style = delegate != null ? delegate.getRichButtonStyle(message, templateId) : null;
        // With no delegate, or a null bundle, the button keeps its layout styling. A key missing
        // from the bundle leaves that colour as it was.
        if (style == null) {
            return;
        }
        if (style.containsKey(KEY_BACKGROUND_COLOR)) {
            button.setBackgroundTintList(ColorStateList.valueOf(style.getInt(KEY_BACKGROUND_COLOR)));
        }
        if (style.containsKey(KEY_TEXT_COLOR)) {
            button.setTextColor(style.getInt(KEY_TEXT_COLOR));
        }
        if (style.containsKey(KEY_STROKE_COLOR)) {
            button.setStrokeColor(ColorStateList.valueOf(style.getInt(KEY_STROKE_COLOR)));
        }
    }
}
