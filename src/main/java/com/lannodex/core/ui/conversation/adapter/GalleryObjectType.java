/*
 * Media type of a GalleryObject; the values are the ones GalleryFragment stores (1 image, 3 video).
 */
package com.lannodex.core.ui.conversation.adapter;

public enum GalleryObjectType {
    PHOTO((short) 1),
    VIDEO((short) 3);

    private final Short value;

    GalleryObjectType(Short value) {
        this.value = value;
    }

    public Short getValue() {
        return value;
    }
}
