/*
 * The download of one message's file, run on KBMTask's executor. When done (on the main thread)
 * the file's path is on the message and in the database, the AttachmentView it reports to (if
 * any) shows it, and ACTION_ATTACHMENT_DOWNLOADED is broadcast in the app with the message key.
 */
package com.lannodex.core.api.attachment;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lannodex.commons.KBMLog;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Future;

public class AttachmentTask implements Runnable {

    public interface GifDownloadListener {
        void onGifDownloaded(AttachmentTask task);
    }

    public static final String ACTION_ATTACHMENT_DOWNLOADED = "com.lannodex.core.ATTACHMENT_DOWNLOADED";
    private final String key;
    private volatile AttachmentViewProperties properties;
    private volatile String localPath;
    private volatile boolean canceled;
    AttachmentView photoView;
    Future<?> future;

    AttachmentTask(AttachmentViewProperties properties) {
        this.properties = properties;
        key = properties.getMessage().getKeyString();
    }

    String getKey() {
        return key;
    }

    public AttachmentView getPhotoView() {
        return photoView;
    }

    /** The downloaded file, or null before it is done or when it failed. */
    public String getLocalPath() {
        return localPath;
    }

    /** Reports to another row from now on (the row showing the message was bound again). */
    public void setAttachementViewNew(AttachmentViewProperties properties) {
        this.properties = properties;
        photoView = null;
        properties.getMessage().setAttDownloadInProgress(true);
    }

    void cancel() {
        canceled = true;
        properties.getMessage().setAttDownloadInProgress(false);
        if (future != null) future.cancel(true);
    }

    @Override
    public void run() {
        try {
            Message message = properties.getMessage();
            File file = new FileClientService(properties.getContext()).downloadFile(message.getFileMetas());
            if (canceled) {
                file.delete();
            } else {
                message.setFilePaths(new ArrayList<>(Collections.singletonList(file.getAbsolutePath())));
                new MessageDatabaseService(properties.getContext()).updateMessage(message);
                localPath = file.getAbsolutePath();
            }
        } catch (IOException | RuntimeException e) {
            KBMLog.e("AttachmentTask", "run", String.valueOf(e));
        }
        new Handler(Looper.getMainLooper()).post(this::finish);
    }

    private void finish() {
        AttachmentManager.removeDownload(this, false);
        if (canceled) return;
        AttachmentViewProperties done = properties;
        done.getMessage().setAttDownloadInProgress(false);
        if (localPath != null && done.getMessage().getFilePaths() == null) {
            done.getMessage().setFilePaths(new ArrayList<>(Collections.singletonList(localPath)));
        }
        if (photoView != null) photoView.downloadFinished(this);
        if (localPath != null) {
            done.getContext().sendBroadcast(new Intent(ACTION_ATTACHMENT_DOWNLOADED)
                    .setPackage(done.getContext().getPackageName()).putExtra("keyString", key));
        }
    }
}
