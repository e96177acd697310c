/*
 * Runtime permission checks and requests. The checkSelf... methods answer true when a request is
 * still needed (the permission is NOT granted); the ...Granted and checkPermissionFor... methods
 * answer true when it is granted.
 */
package com.lannodex.commons.commons.core.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    public static final String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] PERMISSION_POST_NOTIFICATIONS = {Manifest.permission.POST_NOTIFICATIONS};
    public static final String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] PERMISSION_CAMERA = {Manifest.permission.CAMERA};

    public static boolean isSDKVersionTiramisu() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** From Android 13 on, media is read without a storage permission, so none is needed. */
    public static boolean checkSelfForStoragePermission(Activity activity) {
        return !isSDKVersionTiramisu() && !granted(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Notifications need a permission from Android 13 on. */
    public static boolean checkSelfForNotificationPermissions(Activity activity) {
        return isSDKVersionTiramisu() && !granted(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean checkSelfPermissionForLocation(Activity activity) {
        return !granted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkPermissionForCameraAndMicrophone(Context context) {
        return granted(context, Manifest.permission.CAMERA) && granted(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isAudioRecordingPermissionGranted(Activity activity) {
        return granted(activity, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean isCameraPermissionGranted(Activity activity) {
        return granted(activity, Manifest.permission.CAMERA);
    }

    public static boolean shouldShowRequestForStoragePermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean shouldShowRequestForNotificationsPermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean shouldShowRequestForLocationPermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean shouldShowRequestForCameraPermission(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
