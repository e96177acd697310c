/*
 * Callbacks from the preview strip for selecting a tile, adding media or deleting one.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.net.Uri;

public interface ImagePreviewClickListener {
    void onPreviewTileSelected(Uri uri, int currentSelection, int index);
    void onAddIconClicked();
    void onDeleteIconClicked(int index);
}
