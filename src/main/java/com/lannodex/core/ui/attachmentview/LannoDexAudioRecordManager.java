/*
 * Records voice messages with MediaRecorder (AAC in MPEG-4) into the kit's internal files, and
 * gives the content Uri (KBMFileProvider) of a message's audio file for playback.
 */
package com.lannodex.core.ui.attachmentview;

import android.media.MediaRecorder;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.file.KBMFileProvider;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.Message;

import java.io.File;

public class LannoDexAudioRecordManager {
    private static final String TAG = "LannoDexAudioRecord";
    private final FragmentActivity activity;
    private MediaRecorder recorder;
    private File outputFile;

    public LannoDexAudioRecordManager(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Throws IllegalArgumentException when the file lies outside the provider's paths.
     */
    public Uri getOutputFile(Message message) {
        File file = new File(message.getFilePaths().get(0));
        return KBMFileProvider.getUriForFile(activity, Utils.getMetaDataValue(activity, "com.package.name") + ".lannodex.provider", file);
    }

    /**
     * Starts recording into a new file; false when the recorder cannot start (no permission or
     * microphone).
     */
    public boolean startRecording() {
        outputFile = FileClientService.getLannoDexInternalFilePath("AUD_" + System.currentTimeMillis() + ".m4a", activity, "audio/mp4");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            Utils.printLog(activity, TAG, "Cannot record: " + e.getMessage());
            release();
            return false;
        }
    }

    /**
     * Stops recording and returns the recorded file, or null when nothing was recorded.
     */
    public File stopRecording() {
        if (recorder == null) {
            return null;
        }
        File file = outputFile;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured, e.g. for a very short press.
            file.delete();
            file = null;
        }
        release();
        return file;
    }

    /**
     * Stops recording and deletes the file.
     */
    public void cancelRecording() {
        File file = stopRecording();
        if (file != null) {
            file.delete();
        }
    }

    public boolean isRecording() {
        return recorder != null;
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
