/*
 * Wraps PermissionsUtils to check and request notification, storage, location, camera and
 * microphone permissions for one Activity. Each request method either requests at once or, when
 * PermissionsUtils says a rationale should be shown, shows an indefinite snackbar whose OK action
 * makes the same request with the same request code. The snackbar path needs a layout; with the
 * one-argument constructor it shows nothing and requests nothing. On Tiramisu and later,
 * constructing the object already starts the notification check.
 */
package com.lannodex.core.ui.instruction;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.lannodex.commons.commons.core.utils.PermissionsUtils;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.google.android.material.snackbar.Snackbar;

/**
 * Utility class to check and request permissions in an Activity
 */
public class LannoDexPermissions {

    private Activity activity;
    /**
     * May be null, in which case showSnackBar does nothing.
     */
    private LinearLayout snackBarLayout;

    public LannoDexPermissions(Activity activity, LinearLayout snackBarLayout) {
        this.activity = activity;
        this.snackBarLayout = snackBarLayout;
        if (PermissionsUtils.isSDKVersionTiramisu()) {
            checkRuntimePermissionForNotifications();
        }

    }

    public LannoDexPermissions(Activity activity) {
        this(activity, null);
    }

    public void checkRuntimePermissionForNotifications() {
        // A true result from this PermissionsUtils check is what triggers the request.
        if (PermissionsUtils.checkSelfForNotificationPermissions(activity)) {
            requestPostNotificationsPermissions();
        }
    }

    public void checkRuntimePermissionForStorage() {
        if (PermissionsUtils.checkSelfForStoragePermission(activity)) {
            requestStoragePermissions();
        }
    }

    public void checkRuntimePermissionForLocation() {
        if (PermissionsUtils.checkSelfPermissionForLocation(activity)) {
            requestLocationPermissions();
        } else {
            // When the check returns false the Activity is cast to ConversationActivity, so this
            // method needs that Activity type or it throws ClassCastException.
            ConversationActivity conversationActivity = ((ConversationActivity) activity);
            conversationActivity.processingLocation();
        }
    }

    public void requestStoragePermissions() {
        // On Tiramisu and later storage is never requested here.
        if (PermissionsUtils.isSDKVersionTiramisu()) return;
        if (PermissionsUtils.shouldShowRequestForStoragePermission(activity)) {
            showSnackBar(R.string.com_kbm_storage_permission, PermissionsUtils.PERMISSIONS_STORAGE, 0);
        } else {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSIONS_STORAGE, 0);
        }
    }

    public void requestPostNotificationsPermissions() {
        if (PermissionsUtils.shouldShowRequestForNotificationsPermission(activity)) {
            // Request code 3 is used on both paths, so the result reaches the Activity under the
            // same code whether or not the snackbar came first.
            showSnackBar(R.string.com_kbm_post_notification_permission, PermissionsUtils.PERMISSION_POST_NOTIFICATIONS, 3);
        } else {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSION_POST_NOTIFICATIONS, 3);
        }
    }

    public void requestLocationPermissions() {
        if (PermissionsUtils.shouldShowRequestForLocationPermission(activity)) {
            showSnackBar(R.string.com_kbm_location_permission, PermissionsUtils.PERMISSIONS_LOCATION, 1);
        } else {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSIONS_LOCATION, 1);
        }
    }

    public void requestCameraPermission(){
        if(PermissionsUtils.shouldShowRequestForCameraPermission(activity)){
            showSnackBar(R.string.com_kbm_phone_camera_permission,PermissionsUtils.PERMISSION_CAMERA,5);
        }else{
            PermissionsUtils.requestPermissions(activity,PermissionsUtils.PERMISSION_CAMERA,5);
        }
    }

    public void requestCameraAndRecordPermission() {
        if (PermissionsUtils.shouldShowRequestForCameraPermission(activity)) {
            showSnackBar(!PermissionsUtils.checkPermissionForCameraAndMicrophone(activity) ? R.string.com_kbm_camera_audio_permission :
                    !PermissionsUtils.isAudioRecordingPermissionGranted(activity) ? R.string.com_kbm_record_audio :
                            !PermissionsUtils.isCameraPermissionGranted(activity) ? R.string.com_kbm_phone_camera_permission :
                                    R.string.com_kbm_camera_audio_permission
                    , new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 9);
        } else {
            PermissionsUtils.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 9);
        }
    }

    public void checkRuntimePermissionForCameraAndAudioRecording() {
        // Calls the request only when the combined check is false; the request method shows the
        // rationale snackbar first when the system asks for one.
        if ((!PermissionsUtils.checkPermissionForCameraAndMicrophone(activity))) {
            requestCameraAndRecordPermission();
        }
    }

    public void showSnackBar(int messageId, final String[] permissions, final int requestCode) {
        if (snackBarLayout != null) {
            // LENGTH_INDEFINITE keeps the message up until the user taps OK or it is dismissed,
            // and only the OK tap sends the permission request.
            Snackbar.make(snackBarLayout, messageId, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.com_kbm_ok_alert, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PermissionsUtils.requestPermissions(activity, permissions, requestCode);
                        }
                    }).show();
        }

    }
}
