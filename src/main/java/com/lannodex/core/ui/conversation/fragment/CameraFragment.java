/*
 * Camera screen that takes a photo or records a video with CameraX and hands the result to the
 * hosting ShareMediaActivity for preview. onCreateView wires the buttons and checks permissions,
 * and startCamera binds a preview plus either the photo or the video use case. takePhoto and
 * captureVideo write a timestamped file, then store it in the activity's selectedGalleryObjects
 * and open the preview fragment. If the activity is not visible when a capture finishes, the file
 * is parked in the activity intent's extras and onResume picks it up. The recording state is
 * shared by captureVideo's event callback, onPause, onDestroy and onBackPressed, which all stop an
 * active recording.
 */
package com.lannodex.core.ui.conversation.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lannodex.commons.commons.core.utils.PermissionsUtils;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.commons.image.ImageUtils;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.ui.conversation.adapter.GalleryObject;
import com.lannodex.core.ui.conversation.adapter.GalleryObjectType;
import com.lannodex.core.ui.instruction.LannoDexPermissions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraFragment extends Fragment implements BackPressedListener {
    public static final String TAG = "CameraFragment";
    private ExecutorService cameraExecutor;
    private PreviewView viewFinder;
    private VideoCapture<Recorder> videoCapture;
    private ImageCapture imageCapture;
    private ImageButton captureButton;
    /**
     * The lens in use; the switch-camera button toggles it between back and front and rebinds, so
     * every later startCamera call uses the last choice.
     */
    private CameraSelector lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;
    private MaterialButton photoBtn;
    private Recording currentRecording;

    private TextView videoTimer;
    /**
     * Elapsed-time state for the recording timer; count and seconds move together and are reset to
     * 0 when a recording starts.
     */
    int count = 0;
    int seconds = 0;
    int minutes = 0;
    /**
     * Built in onCreateView with a Long.MAX_VALUE duration, so it ticks every second until
     * cancelled and onFinish is not reached in practice.
     */
    CountDownTimer countDownTimer;
    private ImageButton switchCamera,galleryButton;
    /**
     * Extras key under which a capture that finished while the activity was not visible is stored
     * until onResume.
     */
    private final String ARG_ON_PAUSED_FILE = "ARG_ON_PAUSED_FILE";

    /**
     * Set in onCreate by casting the host activity, so the host must be a ShareMediaActivity or
     * the cast throws ClassCastException.
     */
    private ShareMediaActivity parentActivity;
    private LannoDexPermissions lannoDexPermissions;

    /**
     * Must be called before onCreateView runs for the runtime permission prompt there to happen;
     * when it is left null, that step is skipped.
     */
    public void setLannoDexPermissions(LannoDexPermissions lannoDexPermissions) {
        this.lannoDexPermissions=lannoDexPermissions;
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        parentActivity = (ShareMediaActivity) getActivity();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kbm_fragment_camera, container, false);
        // Null only if onCreate got no activity; the toolbar lookup below still dereferences
        // getActivity() without a check.
        if (parentActivity != null) {
            parentActivity.setToolbarTitle(getString(R.string.com_kbm_camera_option));
            parentActivity.hideToolbarImage();
        }
        viewFinder = view.findViewById(R.id.viewFinder);
        androidx.appcompat.widget.Toolbar toolbar = getActivity().findViewById(R.id.my_toolbar);
        // A TAB key-down on the toolbar moves focus into this fragment's root view, so keyboard
        // navigation can reach the camera controls.
        toolbar.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB) && (view != null)) {
                view.requestFocus();
                return true;
            }
            return false;
        });
        captureButton = view.findViewById(R.id.camera_capture_button);
        MaterialButtonToggleGroup switchButton = view.findViewById(R.id.switchButton);
        photoBtn = view.findViewById(R.id.btn_photo);
        MaterialButton videoBtn = view.findViewById(R.id.btn_video);
        videoTimer = view.findViewById(R.id.video_timer);
        switchCamera = view.findViewById(R.id.switch_camera);
        galleryButton = view.findViewById(R.id.gallery_btn);
        // Opens the gallery picker in place of this fragment on the back stack, so back returns to
        // the camera.
        galleryButton.setOnClickListener(v -> {
            GalleryFragment galleryFragment = GalleryFragment.newInstance();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, galleryFragment, "GalleryFragment").addToBackStack("GalleryFragment").commit();
        });
        switchCamera.setOnClickListener(v -> {
            if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
                lensFacing = CameraSelector.DEFAULT_FRONT_CAMERA;
            } else {
                lensFacing = CameraSelector.DEFAULT_BACK_CAMERA;
            }
            // Rebinds with the new lens while keeping the mode selected on the toggle group (photo
            // if checked, otherwise video).
            startCamera(photoBtn.isChecked());
        });

        countDownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long l) {
                // Each one-second tick advances the counter and rolls it into minutes at 60; after
                // 75 ticks the label reads 01:15.
                count++;
                seconds = count;
                if (seconds == 60) {
                    minutes++;
                    count = 0;
                    seconds = 0;
                }
                videoTimer.setText(String.format("%02d:%02d", minutes, seconds));
            }
            @Override
            public void onFinish() {
                count = 0;
                seconds = 0;
                minutes = 0;
                videoTimer.setText("00:00");
            }
        };

        // The permission helper is asked to check first, then the camera starts directly if both
        // camera and microphone are granted, otherwise the system dialog is launched and the
        // camera starts from its result.
        if(lannoDexPermissions!=null){
            lannoDexPermissions.checkRuntimePermissionForCameraAndAudioRecording();
        }
        if (PermissionsUtils.checkPermissionForCameraAndMicrophone(getContext())) {
            startCamera(photoBtn.isChecked());
        } else {
            activityResultLauncher.launch(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        }

        // Created on every view creation and shut down in onPause, onDestroy and onBackPressed.
        cameraExecutor = Executors.newSingleThreadExecutor();
        // Applies the mode the toggle group starts with; each of these calls startCamera again,
        // and since startCamera unbinds first, the last binding wins.
        if (photoBtn.isChecked()) {
            switchToCameraUi();
        } else {
            switchToVideoUi();
        }
        // Only the checked event switches modes; the matching unchecked event for the other button
        // is ignored so the UI is not switched twice.
        switchButton.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if(isChecked) {
                if(checkedId == R.id.btn_photo)
                    switchToCameraUi();
                else if(checkedId == R.id.btn_video)
                    switchToVideoUi();
            }
        });
        return view;
    }

    /**
     * Gets the process camera provider asynchronously and, on the main thread, builds a fresh
     * preview, video capture and image capture each time. Both capture fields are replaced on
     * every call, but only the one for isForImage is bound next to the preview. unbindAll comes
     * first so a mode or lens change replaces the old binding rather than adding to it.
     */
    private void startCamera(boolean isForImage) {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
                // Video asks for the highest quality the camera supports.
                Recorder recorder = new Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.HIGHEST)).build();
                videoCapture = VideoCapture.withOutput(recorder);
                imageCapture = new ImageCapture.Builder().build();
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, lensFacing, preview, isForImage ? imageCapture : videoCapture);
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted provider lookup is rethrown unchecked and is not handled
                // here.
                throw new RuntimeException(e);
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * Saves a JPEG to the app's internal storage path and, when done, passes it to the preview
     * flow. Returns at once if startCamera's callback has not yet created imageCapture.
     */
    private void takePhoto() {
        if(imageCapture == null)
            return;
        switchCamera.setVisibility(View.VISIBLE);
        galleryButton.setVisibility(View.VISIBLE);
        // Millisecond precision in the name means two shots taken in the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_" + ".jpeg";
        File imageFile = FileClientService.getLannoDexInternalFilePath(imageFileName, getContext(), "image/jpeg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(imageFile).build();
        // The save callback runs on the main executor, so it may update views and the parent
        // activity directly.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(getActivity()), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                Uri savedUri = outputFileResults.getSavedUri();

                ArrayList<GalleryObject> list = new ArrayList<>();
                GalleryObject galleryObject = new GalleryObject();
                galleryObject.setMediaType(GalleryObjectType.PHOTO.getValue());
                galleryObject.setFilePath(imageFile.getAbsolutePath());
                list.add(galleryObject);
                // When visible, the single-item list replaces any earlier selection and the
                // preview opens; otherwise the file is put into the activity intent's extras for
                // onResume, and the gallery insert is skipped on that path.
                if (parentActivity.isActivityVisible) {
                    parentActivity.selectedGalleryObjects = list;
                    setPreview();
                    ImageUtils.addImageToGallery(imageFile,getContext());
                } else {
//                    Preserve the state to set a gallery object when activity resumes
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ARG_ON_PAUSED_FILE, imageFile);
                    getActivity().getIntent().putExtras(bundle);
                }
                Utils.printLog(getContext(), TAG, "saved image with uri: " + savedUri);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Utils.printLog(getContext(), TAG, "error in saving image: " + exception.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

//        Set gallery object if found from activity extra
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            // Only used when nothing is selected yet; the extra is removed after use so a later
            // resume does not add the same file again.
            if (parentActivity.selectedGalleryObjects.isEmpty() && bundle.containsKey(ARG_ON_PAUSED_FILE)) {
                GalleryObject galleryObject = new GalleryObject();
                File file = (File) (bundle.getSerializable(ARG_ON_PAUSED_FILE));
                galleryObject.setFilePath(file.getAbsolutePath());
                galleryObject.setMediaType((file.getName().endsWith(".mp4") ? GalleryObjectType.VIDEO : GalleryObjectType.PHOTO).getValue());
                parentActivity.selectedGalleryObjects.add(galleryObject);
                getActivity().getIntent().removeExtra(ARG_ON_PAUSED_FILE);
                setPreview();
            }
        }
    }

    /**
     * True from the recorder's Start event until Finalize or a discard; onPause, onDestroy and
     * onBackPressed use it to decide whether a recording must be stopped.
     */
    public boolean isRecordingOngoing;
    /**
     * Toggle: the first call starts a recording, the next call stops it. Stopping only ends the
     * recording; the UI reset and file handling happen when the Finalize event arrives.
     */
    private void captureVideo() {
        if(videoCapture == null)
            return;
        if(currentRecording != null) {
            currentRecording.stop();
            currentRecording = null;
            return;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String videoFileName = "VID_" + timeStamp + "_" + ".mp4";
        File videoFile = FileClientService.getLannoDexInternalFilePath(videoFileName,getContext(),"video/mp4");
        FileOutputOptions fileOutputOptions =
                new FileOutputOptions.Builder(videoFile).build();
        // Without RECORD_AUDIO the method returns silently, because the recording below always has
        // audio enabled.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Recorder events arrive on the main executor; Start switches the UI into recording mode
        // and Finalize switches it back.
        currentRecording = videoCapture.getOutput().prepareRecording(getActivity(), fileOutputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(getActivity()), videoRecordEvent -> {
                    if(videoRecordEvent instanceof VideoRecordEvent.Start) {

                        Utils.printLog(getActivity(), TAG, "Video Capture: Started");

                        isRecordingOngoing = true;
                        videoTimer.setVisibility(View.VISIBLE);
                        // Cancelling before starting restarts the one-second ticks from the
                        // beginning, and the counters are zeroed alongside so the label starts
                        // again from 00:00.
                        countDownTimer.cancel();
                        countDownTimer.start();
                        count = 0;
                        seconds = 0;
                        minutes = 0;
                        switchCamera.setVisibility(View.GONE);
                        galleryButton.setVisibility(View.GONE);
                        captureButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.kbm_video_recording_ongoing));
                    }
                    else if(videoRecordEvent instanceof VideoRecordEvent.Finalize){
                        // A Finalize with no prior Start, or after a discard cleared the flag, is
                        // ignored, so a discarded recording is neither added to the gallery nor
                        // previewed; its partial file is deleted.
                        if(!isRecordingOngoing) {
                            videoFile.delete();
                            return;
                        }

                        isRecordingOngoing = false;
                        countDownTimer.cancel();
                        captureButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.kbm_capture_video));
                        switchCamera.setVisibility(View.VISIBLE);
                        galleryButton.setVisibility(View.VISIBLE);
                        // On error the recording handle is closed and the file is not offered for
                        // preview.
                        if(((VideoRecordEvent.Finalize) videoRecordEvent).hasError()) {
                            if(currentRecording != null) {
                                currentRecording.close();
                                currentRecording = null;
                            }
                            Utils.printLog(getActivity(), TAG, "Video Capture: Stopped with error" + ((VideoRecordEvent.Finalize) videoRecordEvent).getError());
                            videoTimer.setVisibility(View.GONE);
                        }
                        else {
                            // On success the video is added to the device gallery, then handled
                            // like a photo: previewed now if the activity is visible, otherwise
                            // stored in the intent extras for onResume.
                            ImageUtils.addVideoToGallery(videoFile, getContext());

                            //Handle if activity is paused or not
                            ArrayList<GalleryObject> list = new ArrayList<>();
                            GalleryObject galleryObject = new GalleryObject();
                            galleryObject.setMediaType(GalleryObjectType.VIDEO.getValue());
                            galleryObject.setFilePath(videoFile.getAbsolutePath());
                            list.add(galleryObject);
                            if (parentActivity.isActivityVisible) {
                                parentActivity.selectedGalleryObjects = list;
                                setPreview();
                            } else {
//                    Preserve the state to set a gallery object when activity resumes
                                Bundle bundle = new Bundle();
                                bundle.putSerializable(ARG_ON_PAUSED_FILE, videoFile);
                                getActivity().getIntent().putExtras(bundle);
                            }
                            Utils.printLog(getActivity(), TAG, "Video Capture Stopped");
                        }
                        // Hides the timer on both the success and error paths.
                        videoTimer.setVisibility(View.GONE);
                    }
                });
    }

//    Navigate to the PreviewPhotoOrVideoFragment fragment
    private void setPreview() {
        // Only runs the fragment transaction while the activity is visible; callers store the file
        // in the intent extras instead when it is not.
        if (parentActivity.isActivityVisible) {
            PreviewPhotoOrVideoFragment previewPhotoOrVideoFragment = PreviewPhotoOrVideoFragment.newInstance(true);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, previewPhotoOrVideoFragment, "PreviewPhotoOrVideoFragment").addToBackStack("PreviewPhotoOrVideoFragment").commit();
        }
    }

    /**
     * Changes the capture button to record/stop recording and rebinds the camera with the video
     * use case.
     */
    private void switchToVideoUi() {
        captureButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.kbm_capture_video));
        captureButton.setContentDescription("Record video button");
        captureButton.setOnClickListener(view -> {
            captureVideo();
        });
        startCamera(false);
    }

    /**
     * Changes the capture button to take photos and rebinds the camera with the image use case.
     */
    private void switchToCameraUi() {
        captureButton.setImageDrawable(ContextCompat.getDrawable(getContext(),R.drawable.kbm_capture_photo_icon));
        captureButton.setContentDescription("Capture image button");
        captureButton.setOnClickListener(view -> {
            takePhoto();
        });
        startCamera(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active recording when the fragment pauses; its Finalize event then stores the
        // file for onResume, because the activity is not visible at that point.
        if(isRecordingOngoing && currentRecording != null) {
            currentRecording.stop();
            currentRecording = null;
        }
        // The executor is shut down here, and again in onDestroy; onCreateView creates a new one
        // when the view is created again.
        cameraExecutor.shutdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same stop as in onPause, for the case where a recording is still active at destruction.
        if(isRecordingOngoing && currentRecording != null) {
            currentRecording.stop();
            currentRecording = null;
        }
        cameraExecutor.shutdown();
    }

    /**
     * Registered as a field initializer, so it is set up while the fragment is constructed, before
     * it is created, as the activity result API requires.
     */
    private ActivityResultLauncher<String[]> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Starts true and is ANDed with each result, so one denial makes it false; an
                // empty result map counts as all granted.
                Boolean areAllGranted = true;
                for (Boolean b : result.values()) {
                    areAllGranted = areAllGranted && b;
                }
                if (areAllGranted) {
                    // Uses the toggle's current mode, the same way as the lens switch.
                    startCamera(photoBtn.isChecked());
                } else {
                    if (parentActivity != null) {
                        parentActivity.showErrorMessageView(getString(R.string.com_kbm_audio_or_camera_permission_not_granted));
                    }
                }
            });

    @Override
    public void onBackPressed() {
        // While recording, back asks whether to discard; otherwise it shuts the executor down and
        // finishes the whole activity, not just this fragment.
        if(isRecordingOngoing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.com_kbm_discard_video_recording_title));
            builder.setMessage(getString(R.string.com_kbm_discard_video_recording_message));
            builder.setPositiveButton(getString(R.string.com_kbm_discard_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is cleared before stopping so the Finalize event that follows
                    // returns early, deletes the partial video and does not preview it.
                    isRecordingOngoing = false;
                    if (currentRecording != null) {
                        currentRecording.stop();
                        currentRecording = null;
                    }
                    cameraExecutor.shutdown();
                    dialog.dismiss();
                    // Removes this fragment by its TAG through the parent activity once the
                    // recording is discarded.
                    parentActivity.popFragment(TAG);
                }
            });
            builder.setNegativeButton(getString(R.string.com_kbm_cancel_option), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            cameraExecutor.shutdown();
            getActivity().finish();
        }
    }
}
