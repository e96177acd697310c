/*
 * Receives the tapped emoji as its raw "&#NNNN" character reference.
 */
package com.lannodex.core.ui.emoji;

public interface KBMEmojiClickListener {
    void onEmojiClicked(String emoji);
}
