/*
 * Switches the media picker into multi-select mode when the preview asks to add more media.
 */
package com.lannodex.core.ui.conversation.fragment;

public interface MediaSelectedListener {
    void enableMultiSelectMode();
}
