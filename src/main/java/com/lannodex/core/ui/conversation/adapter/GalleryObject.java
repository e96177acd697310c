/*
 * One photo or video in the media picker: a camera file (filePath) or a picked content Uri.
 * Equality is identity, since the selection lists hold the same instances.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.net.Uri;

public class GalleryObject {
    private long id;
    private int mediaType;
    private long lastModified;
    private Uri uri;
    private String filePath;
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
