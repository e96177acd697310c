/*
 * Inflates the shared emoji panel layout and exposes its root view for subclasses and callers to
 * fill and attach.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.lannodex.core.ui.R;

public class KBMEmojiCommons {

    public View rootView;

    public KBMEmojiCommons(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the view is detached and the caller must add it to a
        // container.
        rootView = inflater.inflate(R.layout.kbm_emoji_view, null);
    }

}
