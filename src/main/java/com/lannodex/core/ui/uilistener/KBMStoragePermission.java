/*
 * Answer to a storage permission request made through LannoDexStoragePermissionListener.
 */
package com.lannodex.core.ui.uilistener;

public interface KBMStoragePermission {
    void onAction(boolean didGrant);
}
