/*
 * Back handling that ShareMediaActivity hands to the fragment shown in its main layout.
 */
package com.lannodex.core.ui.conversation.fragment;

public interface BackPressedListener {
    void onBackPressed();
}
