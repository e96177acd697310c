/*
 * Reports whether storage permission is granted and starts a permission check that takes a
 * KBMStoragePermission.
 */
package com.lannodex.core.ui.uilistener;

public interface LannoDexStoragePermissionListener {
    boolean isPermissionGranted();
    void checkPermission( KBMStoragePermission storagePermission);
}
