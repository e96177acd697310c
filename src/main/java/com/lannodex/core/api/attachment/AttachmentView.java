/*
 * An image view that shows a message's file: given a message it shows the local file, or starts
 * (or joins) the file's download with the progress views it was given, and shows the file when the
 * download is done (a GIF goes to the GIF listener). While a sent file uploads it shows progress,
 * and cancelDownload then cancels the upload.
 */
package com.lannodex.core.api.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.lannodex.commons.file.FileUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;

public class AttachmentView extends AppCompatImageView {

    private ProgressBar progressBar;
    private RelativeLayout downloadProgressLayout;
    private AttachmentTask.GifDownloadListener gifDownloadListener;
    private Message message;
    private AttachmentTask task;

    public AttachmentView(Context context) {
        super(context);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setDownloadProgressLayout(RelativeLayout downloadProgressLayout) {
        this.downloadProgressLayout = downloadProgressLayout;
    }

    public void setGifDownloadListener(AttachmentTask.GifDownloadListener gifDownloadListener) {
        this.gifDownloadListener = gifDownloadListener;
    }

    public void setMessage(Message message) {
        this.message = message;
        if (task != null && task.photoView == this) task.photoView = null;
        task = null;
        if (message.isAttachmentUploadInProgress()) {
            showProgress(true);
        } else if (message.isAttachmentDownloaded()) {
            showProgress(false);
            show(message.getFilePaths().get(0));
        } else if (message.getFileMetas() != null) {
            task = AttachmentManager.startDownload(new AttachmentViewProperties(getWidth(), getHeight(), getContext(), message), false);
            task.photoView = this;
            showProgress(true);
        }
    }

    /** Stops the download this view follows, or else cancels the message's upload. */
    public void cancelDownload() {
        if (task != null) {
            AttachmentManager.removeDownload(task, true);
            task = null;
        } else if (message != null && message.isAttachmentUploadInProgress()) {
            message.setCanceled(true);
            new MessageDatabaseService(getContext()).updateCanceledFlag(message.getMessageId(), 1);
        }
        showProgress(false);
    }

    void downloadFinished(AttachmentTask finished) {
        if (finished != task) return;
        task = null;
        showProgress(false);
        String path = finished.getLocalPath();
        if (path == null) return;
        if (FileUtils.getMimeType(path).contains("gif") && gifDownloadListener != null) {
            gifDownloadListener.onGifDownloaded(finished);
        } else {
            show(path);
        }
    }

    private void show(String path) {
        Bitmap bitmap = new FileClientService(getContext()).localImage(path, getWidth());
        if (bitmap != null) setImageBitmap(bitmap);
    }

    private void showProgress(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        if (progressBar != null) progressBar.setVisibility(visibility);
        if (downloadProgressLayout != null) downloadProgressLayout.setVisibility(visibility);
    }
}
