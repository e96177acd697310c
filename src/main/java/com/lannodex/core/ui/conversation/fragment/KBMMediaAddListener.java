/*
 * Callback that GalleryFragment implements to open a media picker on request.
 */
package com.lannodex.core.ui.conversation.fragment;

public interface KBMMediaAddListener {
    void addMedia();
}
