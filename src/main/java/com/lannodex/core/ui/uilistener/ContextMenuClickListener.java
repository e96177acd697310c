/*
 * Receives the item picked in a message bubble's context menu (see MessageViewHolder.MENU_COPY)
 * with the adapter position of the bubble.
 */
package com.lannodex.core.ui.uilistener;

import android.view.MenuItem;

public interface ContextMenuClickListener {
    void onItemClick(int position, MenuItem item);
}
