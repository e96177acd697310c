/*
 * Receives the key of the attachment option picked in KBMAttachmentsAdapter.
 */
package com.lannodex.core.ui.uilistener;

public interface KBMAttachmentTypeClickListener {
    void onAttachmentOptionClicked(String key);
}
