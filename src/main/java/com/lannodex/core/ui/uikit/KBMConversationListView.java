/*
 * FrameLayout type for the conversation list that adds nothing to FrameLayout and only passes its
 * constructor arguments through.
 */
package com.lannodex.core.ui.uikit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Kept as its own class so layouts can name it.
 */
public class KBMConversationListView extends FrameLayout {
    public KBMConversationListView(@NonNull Context context) {
        super(context);
    }

    public KBMConversationListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KBMConversationListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
