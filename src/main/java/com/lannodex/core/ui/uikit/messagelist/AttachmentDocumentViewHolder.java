/*
 * Row for a document or contact-card attachment: attachment_document_layout and the file name. A
 * tap on the bubble opens a downloaded file with ACTION_VIEW (through KBMFileProvider on Nougat and
 * up), or downloads a remote one through AttachmentManager after the storage permission.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.file.KBMFileProvider;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.attachment.AttachmentManager;
import com.lannodex.core.api.attachment.AttachmentViewProperties;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;

import java.io.File;
import java.util.List;

/**
 * MessageViewHolder's setUpHolder hides documentLayout and downloadMediaIcon on every bind, and
 * this holder turns them back on.
 */
public class AttachmentDocumentViewHolder extends MessageViewHolder {
    private static final String TAG = "AttachmentDocument";
    private final LinearLayout documentLayout;

    public AttachmentDocumentViewHolder(Context context, List<Message> messageList, Contact contact, Channel channel, ContextMenuClickListener listener, View itemView, LannoDexStoragePermissionListener storagePermissionListener, KBMCustomizationSettings kbmCustomizationSettings) {
        super(context, messageList, contact, channel, listener, itemView, storagePermissionListener, kbmCustomizationSettings);
        documentLayout = itemView.findViewById(R.id.attachment_document_layout);
    }

    @Override
    public void setUpHolder() {
        // super must run first. It hides every kind-specific view, so calling it afterwards would
        // undo the visibility set below.
        super.setUpHolder();
        documentLayout.setVisibility(View.VISIBLE);
        // The icon shows only while canDownload holds. It is hidden once the file is on disk,
        // while an upload is in progress, or while AttachmentManager already has this message key
        // in progress.
        downloadMediaIcon.setVisibility(canDownload() ? View.VISIBLE : View.GONE);
        // The bubble and the icon share one tap path.
        container.setOnClickListener(v -> onTap());
        downloadMediaIcon.setOnClickListener(v -> onTap());
    }

    /**
     * A file on disk opens. Otherwise a download starts only when canDownload holds, so a tap
     * during an upload does nothing.
     */
    private void onTap() {
        if (message.isAttachmentDownloaded()) {
            openFile();
        } else if (canDownload()) {
            if (storagePermissionListener.isPermissionGranted()) {
                download();
            } else {
                // The download starts only if the permission is granted. After a refusal the icon
                // stays visible for another tap.
                storagePermissionListener.checkPermission(didGrant -> {
                    if (didGrant) {
                        download();
                    }
                });
            }
        }
    }

    /**
     * All four checks must pass, and a message whose getFileMetas is null is never offered for
     * download.
     */
    private boolean canDownload() {
        return !message.isAttachmentDownloaded() && !message.isAttachmentUploadInProgress()
                && !AttachmentManager.isAttachmentInProgress(message.getKeyString()) && message.getFileMetas() != null;
    }

    private void download() {
        // The container's current width and height go to AttachmentManager with the context and
        // message.
        AttachmentManager.startDownload(new AttachmentViewProperties(container.getWidth(), container.getHeight(), activityContext, message), false);
        // The icon is hidden at once instead of waiting for the next bind.
        downloadMediaIcon.setVisibility(View.GONE);
    }

    private void openFile() {
        // Only the first entry of getFilePaths is opened.
        File file = new File(message.getFilePaths().get(0));
        Uri uri = Utils.hasNougat()
                ? KBMFileProvider.getUriForFile(activityContext, Utils.getMetaDataValue(activityContext, "com.package.name") + ".lannodex.provider", file)
                : Uri.fromFile(file);
        String mimeType = FileUtils.getMimeType(file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activityContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing viewer is logged and reported with a toast instead of crashing the tap.
            Utils.printLog(activityContext, TAG, e.getMessage());
            Toast.makeText(activityContext, R.string.com_kbm_info_app_not_found_to_open_file, Toast.LENGTH_LONG).show();
        }
    }
}
