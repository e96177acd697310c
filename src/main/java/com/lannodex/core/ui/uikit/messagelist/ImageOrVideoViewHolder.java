/*
 * Binds a chat message that carries an image or video attachment into a list row. It picks one of
 * three display states: the file is already on the device, a transfer is in progress, or the
 * attachment is remote and not yet downloaded. setUpHolder drives the work: it runs the superclass
 * setup, sizes the attachment container, chooses the state from the message flags, and then wires
 * the click listeners that start downloads, retries, cancellations and the full-screen viewers.
 * Thumbnails come from three paths: Glide for local images and GIFs, the shared ImageCache with
 * background tasks for video frames, and an ImageLoader subclass for remote thumbnails. Downloads
 * and full-screen opens first check storage permission through the listener, and they resume in
 * its callback only when permission is granted.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.commons.image.ImageCache;
import com.lannodex.commons.commons.image.ImageLoader;
import com.lannodex.commons.commons.image.ImageUtils;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.file.KBMFileProvider;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.attachment.AttachmentManager;
import com.lannodex.core.api.attachment.AttachmentTask;
import com.lannodex.core.api.attachment.AttachmentView;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.attachment.FileMeta;
import com.lannodex.core.api.attachment.urlservice.URLServiceProvider;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.LannoDexActivityInterface;
import com.lannodex.core.ui.conversation.activity.FullScreenImageActivity;
import com.lannodex.core.ui.conversation.activity.KBMSendMessageInterface;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVideoActivity;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.ui.uilistener.KBMStoragePermission;
import com.bumptech.glide.Glide;
import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.util.List;

/**
 * Row holder for image and video attachment messages. The message, downloadMediaIcon,
 * attachedFileName, activityContext, storagePermissionListener and sentMessageBubbleColorHex it
 * uses are not declared here, so they come from MessageViewHolder.
 */
public class ImageOrVideoViewHolder extends MessageViewHolder {

    private static final String TAG = "ImageOrVideoViewHolder";

    private final Context context;
    private final ImageView preview;
    private final ImageView videoIcon;
    private final RelativeLayout mainLayout;
    private final LinearLayout downloadLayout;
    private final ProgressBar uploadProgressBar;
    private final RelativeLayout downloadProgressLayout;
    private final AttachmentView attachmentView;
    private final ImageCache imageCache;
    private final MessageDatabaseService messageDatabaseService;
    private final ImageView cancelButton;
    private final ProgressBar downloadProgressBar;
    private final LinearLayout retryLayout;
    private final FileClientService fileClientService;
    /**
     * This is the only route used to resend a canceled attachment from the retry button. It may be
     * null, and the retry handler checks for that before calling it.
     */
    private KBMSendMessageInterface sendMessageInterfaceCallBack;
    /**
     * Loads remote image thumbnails for the not-yet-downloaded state. Its processBitmap receives
     * the Message that was passed to loadImage, not a URL.
     */
    private final ImageLoader imageThumbnailLoader;

    /**
     * The context must be an Activity and also a FragmentActivity, because it is cast to both
     * below; any other Context would throw ClassCastException while the holder is built.
     */
    public ImageOrVideoViewHolder(Context activityContext, List<Message> messageList, Contact contact,
                                  final Channel channel, ContextMenuClickListener contextMenuClickListener, View root,
                                  ImageCache imageCache, KBMSendMessageInterface sendMessageInterfaceCallBack,
                                  LannoDexStoragePermissionListener storagePermissionListener,
                                  KBMCustomizationSettings lannoDexCustomizationSettings) {
        super(
                activityContext,
                messageList,
                contact,
                channel,
                contextMenuClickListener,
                root,
                storagePermissionListener,
                lannoDexCustomizationSettings
        );
        context = activityContext;
        this.sendMessageInterfaceCallBack = sendMessageInterfaceCallBack;
        // Every child view is looked up inside attachment_preview_layout rather than the root, so
        // the row layout must nest them under that container.
        this.mainLayout = root
                .findViewById(R.id.attachment_preview_layout);
        this.attachmentView = mainLayout
                .findViewById(R.id.main_attachment_view);
        this.preview = mainLayout.findViewById(R.id.preview);
        videoIcon = mainLayout.findViewById(R.id.video_icon);
        this.downloadLayout = mainLayout
                .findViewById(R.id.attachment_download_layout);
        this.uploadProgressBar = mainLayout
                .findViewById(R.id.media_upload_progress_bar);
        this.downloadProgressLayout = mainLayout
                .findViewById(R.id.attachment_download_progress_layout);
        this.cancelButton = mainLayout
                .findViewById(R.id.attachment_download_cancel);
        this.downloadProgressBar = mainLayout
                .findViewById(R.id.media_download_progress_bar);
        this.retryLayout = mainLayout.findViewById(R.id.attachment_retry_layout);
        this.imageCache = imageCache;
        // Each holder gets its own file and database service built from the same context; the
        // database service is used only to clear the canceled flag on retry.
        fileClientService = new FileClientService(context);
        messageDatabaseService = new MessageDatabaseService(context);
        // Stores the listener in the inherited field as well. Every download and full-view path
        // below asks it about storage permission first.
        this.storagePermissionListener = storagePermissionListener;
        //initialise the image thumbnail loader
        imageThumbnailLoader = new ImageLoader(context, ImageUtils.getLargestScreenDimension((Activity) context)) {
            protected Bitmap processBitmap(Object data) {
                return fileClientService.getOrDownloadThumbnailImageForRemoteVideo(ImageOrVideoViewHolder.this.context, (Message) data, getImageLayoutParam(false).width, getImageLayoutParam(false).height);
            }
        };
        if (context != null) {
            // Registers the loader's cache through the activity's support FragmentManager, passing
            // 0.1f as the size argument.
            imageThumbnailLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);

        }
    }

    /**
     * Prepares the row for a download. It hides the download button, shows the progress UI, and
     * hands the AttachmentView the progress widgets, the message and a GIF listener, so the view
     * can report progress and show the animated result. Without permission it asks first and
     * repeats the same setup only if access is granted; a refusal leaves the row unchanged.
     */
    private void downloadMedia(final Message message) {
        if (storagePermissionListener.isPermissionGranted()) {
            downloadLayout.setVisibility(View.GONE);
            downloadProgressLayout.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            attachmentView.setProressBar(downloadProgressBar);
            attachmentView.setDownloadProgressLayout(downloadProgressLayout);
            attachmentView.setMessage(message);
            attachmentView.setGifDownloadListener(new GifDownloadImpl(context));
            attachmentView.setVisibility(View.VISIBLE);
        } else {
            storagePermissionListener.checkPermission(new KBMStoragePermission() {
                @Override
                public void onAction(boolean didGrant) {
                    // Same view changes as the granted branch, run later from the permission
                    // callback once the user has answered the prompt.
                    if (didGrant) {
                        downloadLayout.setVisibility(View.GONE);
                        downloadProgressBar.setVisibility(View.VISIBLE);
                        attachmentView.setProressBar(downloadProgressBar);
                        attachmentView.setDownloadProgressLayout(downloadProgressLayout);
                        attachmentView.setMessage(message);
                        attachmentView.setGifDownloadListener(new GifDownloadImpl(context));
                        attachmentView.setVisibility(View.VISIBLE);
                        downloadProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        // The caller hid the icon for a download that a refusal never starts.
                        updateVideoDownloadIconVisibility(message, downloadMediaIcon);
                    }
                }
            });
        }
    }

    /**
     * Builds layout params for the attachment container from the full screen width minus 60dp on
     * each side. Example: width 1080 px at density 2.625 gives marginPx 157.5; the int cast happens
     * before the multiply, so the width is 1080 - 157*2 = 766 px. Height is always WRAP_CONTENT.
     */
    private ViewGroup.LayoutParams getImageLayoutParam(boolean outBoxType) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Reads the real display width from the WindowManager, while the dp-to-px conversion below
        // uses the resources' metrics.
        wm.getDefaultDisplay().getMetrics(displaymetrics);

        float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams params;
        // The outbox variant widens the box by two margins and offsets it with 60dp margins on
        // both sides. Every call in this class passes false, so only the LinearLayout branch is
        // used here.
        if (outBoxType) {
            params = new RelativeLayout.LayoutParams(
                    displaymetrics.widthPixels + (int) marginPx * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) marginPx, 0, (int) marginPx, 0);
        } else {
            params = new LinearLayout.LayoutParams(
                    displaymetrics.widthPixels - (int) marginPx * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
        }
        return params;
    }


    /**
     * Shows the file name for a video and then removes any compound drawables, so the name appears
     * without an icon beside it.
     */
    private void showVideoFileName(TextView attachedFile, Message message) {
        showAttachmentIconAndText(attachedFile, message);
        if (attachedFile != null) {
            attachedFile.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Derives the displayed name. When there are no file metas but there is a local path, it takes
     * the text after the last slash: "/a/b/clip.mp4" gives "clip.mp4", and a path with no slash
     * gives lastIndexOf -1 + 1 = 0, the whole string. When neither is present, the name stays
     * empty.
     */
    private void showAttachmentIconAndText(TextView attachedFile, Message message) {
        String fileName = "";
        if (message.getFileMetas() == null && message.getFilePaths() != null) {
            fileName = message.getFilePaths().get(0).substring(message.getFilePaths().get(0).lastIndexOf("/") + 1);
        } else if (message.getFileMetas() != null) {
            fileName = message.getFileMetas().getName();
        }
        // The text colour follows the direction of the message: it reads the theme attribute for
        // sent or received text and falls back to the matching colour resource when the theme does
        // not define it.
        attachedFile.setTextColor(message.isTypeOutbox() ?
                MaterialColors.getColor(activityContext, R.attr.sentMessageTextColor, ContextCompat.getColor(activityContext, R.color.sentMessageTextColor)) :
                MaterialColors.getColor(activityContext, R.attr.receivedMessageTextColor, ContextCompat.getColor(activityContext, R.color.receivedMessageTextColor))
        );
        attachedFile.setText(fileName);
        attachedFile.setVisibility(View.VISIBLE);

    }

    /**
     * sets the preview depending on the message type
     */
    private void showPreview(Message message, ImageView preview, LinearLayout attachmentDownloadLayout, ImageView playIcon) {
        // Checks the cases in order, GIF first, then video, then everything else. A GIF needs file
        // metas and a context Glide can still use; the animated image is loaded from the metas'
        // thumbnail URL.
        if (message.getFileMetas() != null && FileUtils.getMimeType(message.getFileMetas().getName()).contains("gif") && Utils.isValidContextForGlide(context)) {
            String gifRemotePublicUrl = message.getFileMetas().getThumbnailUrl();
            Glide
                    .with(context)
                    .asGif()
                    .load(gifRemotePublicUrl)
                    .into(preview);
        } else if (message.getFileMetas() != null && message.getFileMetas().getContentType().contains("video") || FileUtils.isSupportedVideo(message.getFileMetas() != null ? message.getFileMetas().getName() : null)) {
            // A placeholder is shown at once. The background task replaces it only if it produces
            // a non-null thumbnail, and the play icon is shown right away.
            preview.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.kbm_video_placeholder, context.getTheme()));
            // Width and height come from the same non-outbox params used for the container, so the
            // thumbnail is requested at the displayed size.
            KBMTask.execute(new VideoThumbnailShowAsyncTask(context, message, preview, imageCache, getImageLayoutParam(false).width, getImageLayoutParam(false).height));
            if (playIcon != null) {
                playIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Other attachments go through the remote thumbnail loader with fade-in turned off,
            // and the play icon is hidden when one is supplied.
            imageThumbnailLoader.setImageFadeIn(false);
            imageThumbnailLoader.loadImage(message, preview);
            if (playIcon != null) {
                playIcon.setVisibility(View.GONE);
            }
        }
        // Always hides the download layout. The not-downloaded branch of setUpHolder shows it
        // again after this call returns.
        attachmentDownloadLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the first local file full screen, choosing the viewer by its MIME type. An image goes
     * to FullScreenImageActivity with the message as JSON and request code 301, which requires the
     * activity context to implement LannoDexActivityInterface. Any exception, such as a null
     * path list or a failed cast, is caught by the outer handler and only logged.
     */
    private void showFullView(Message smListItem) {
        try {
            String mimeType = FileUtils.getMimeType(smListItem.getFilePaths().get(0));
            if (mimeType != null) {
                if (mimeType.startsWith("image")) {
                    Intent intent = new Intent(activityContext, FullScreenImageActivity.class);
                    intent.putExtra(FullScreenImageActivity.MESSAGE_JSON, GsonUtils.getJsonFromObject(smListItem, Message.class));
                    ((LannoDexActivityInterface) activityContext).startActivityForResult(intent, 301);
                }
                if (mimeType.startsWith("video") && smListItem.isAttachmentDownloaded()) {
                    Intent intentVideo = new Intent();
                    intentVideo.setAction(Intent.ACTION_VIEW);
                    Uri outputUri;
                    if (Utils.hasNougat()) {
                        outputUri = KBMFileProvider.getUriForFile(context, Utils.getMetaDataValue(context, "com.package.name") + ".lannodex.provider", new File(smListItem.getFilePaths().get(0)));
                    } else {
                        outputUri = Uri.fromFile(new File(smListItem.getFilePaths().get(0)));
                    }
                    // The read grant lets the receiving player open the content URI; without it
                    // the external app would be denied access to the file.
                    intentVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        intentVideo.setDataAndType(outputUri, "video/*");
                        activityContext.startActivity(intentVideo);
                    } catch (ActivityNotFoundException e) {
                        Utils.printLog(context, TAG, e.getMessage());
                        Toast.makeText(context, R.string.com_kbm_info_app_not_found_to_open_file, Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (Exception e) {
            Utils.printLog(context, TAG, "Unable to open the full view: " + e);
        }
    }

    /**
     * Called when an AttachmentTask finishes fetching a GIF; it replaces the attachment view's
     * content with the animated file. The class is static and keeps only the context, so it holds
     * no reference to the row holder.
     */
    private static class GifDownloadImpl implements AttachmentTask.GifDownloadListener {
        private final Context context;

        public GifDownloadImpl(Context context) {
            this.context = context;
        }

        @Override
        public void onGifDownloaded(AttachmentTask attachmentTask) {
            if (attachmentTask == null) {
                return;
            }

            AttachmentView attachmentView = attachmentTask.getPhotoView();
            String localPath = attachmentTask.getLocalPath();
            // Gives up quietly when the task has no target view, no local path, or the context can
            // no longer be used by Glide.
            if (attachmentView == null || TextUtils.isEmpty(localPath) || !Utils.isValidContextForGlide(context)) {
                return;
            }
            Glide
                    .with(context)
                    .asGif()
                    .load(new File(localPath))
                    .into(attachmentView);
        }
    }

    /**
     * Downloads an image attachment or streams a video attachment that isn't downloaded yet
     */
    private void streamMediaFullView(Message message) {
        // Downloaded attachments are handled by the preview click through showFullView, so this
        // returns at once for them.
        if (message.isAttachmentDownloaded()) {
            return;
        }
        try {
            if (message.getFileMetas() != null) {
                String contentType = message.getFileMetas().getContentType();
                // Images are downloaded in the row, just as with the download icon. Supported
                // videos are streamed from a resolved URL instead of being downloaded. Any other
                // content type, or missing metas, does nothing.
                if (contentType != null && contentType.contains("image")) {
                    downloadMedia(message);
                    // forceHide hides the icon at once, before the message flags have changed to
                    // reflect the started download.
                    updateVideoDownloadIconVisibility(message, downloadMediaIcon, true);
                } else if (FileUtils.isSupportedVideo(message.getFileMetas().getName())) {
                    Toast.makeText(context, R.string.com_kbm_loading_video, Toast.LENGTH_SHORT).show();
                    // Resolving the download URL needs a network call, so it runs in the
                    // background; the player opens from onPostExecute.
                    KBMTask.execute(new VideoUrlDownloadAsyncTask(context, message)); //Generate URL for the download of the video
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Utils.printLog(context, TAG, "Cannot stream video.");
        }
    }

    /**
     * Async task for generating URL for the stream of the video
     */
    private static class VideoUrlDownloadAsyncTask extends KBMAsyncTask<Void, String> {
        /**
         * Holds the context and message only for the one URL lookup and the launch of the video
         * activity.
         */
        private final Context context;
        private final Message message;

        VideoUrlDownloadAsyncTask(Context context, Message message) {
            this.context = context;
            this.message = message;
        }

        @Override
        protected String doInBackground() throws Exception {
            try {
                return new URLServiceProvider(context).getFileDownloadUrl(message);
            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String streamUrl) {
            // Null or empty URL means nothing is opened.
            if (TextUtils.isEmpty(streamUrl)) {
                return;
            }

            //play the video
            Intent intent = new Intent();
            intent.putExtra(LannoDexFullScreenVideoActivity.VIDEO_URL, streamUrl);
            // NEW_TASK lets startActivity work even when the stored context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, LannoDexFullScreenVideoActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Async task for generating thumbnail for the video
     */
    private static class VideoThumbnailShowAsyncTask extends KBMAsyncTask<Void, Bitmap> {

        /**
         * Keeps the target ImageView and cache so the thumbnail can be shown and reused without
         * touching the holder.
         */
        private final Context context;
        private final ImageView imageView;
        private final ImageCache imageCache;
        private final Message message;
        private final int reqWidth, reqHeight;

        VideoThumbnailShowAsyncTask(Context context, Message message, ImageView imageView, ImageCache imageCache, int reqWidth, int reqHeight) {
            this.context = context;
            this.message = message;
            this.imageView = imageView;
            this.imageCache = imageCache;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground() throws Exception {
            try {
                Bitmap thumbnailImage = null;
                if (imageCache != null && imageCache.getBitmapFromMemCache(message.getKeyString()) != null) {
                    thumbnailImage = imageCache.getBitmapFromMemCache(message.getKeyString());
                } else {
                    thumbnailImage = new FileClientService(context).getOrDownloadThumbnailImageForRemoteVideo(context, message, reqWidth, reqHeight); //Get thumbnail image info
                    if (imageCache != null && thumbnailImage != null) {
                        imageCache.addBitmapToCache(message.getKeyString(), thumbnailImage);
                    }
                }
                return thumbnailImage;

            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            // A null result leaves the placeholder set by showPreview in place.
            if (thumbnail == null) {
                return;
            }

            imageView.setImageBitmap(thumbnail);
        }

    }

    @Override
    public void setUpHolder() {
        super.setUpHolder();
        // Incoming and outgoing messages both get the non-outbox params, so the container is
        // always screen width minus 120dp.
        mainLayout.setLayoutParams(getImageLayoutParam(false));
        mainLayout.setVisibility(View.VISIBLE);
        updateVideoDownloadIconVisibility(message, downloadMediaIcon);
        // The cancel button is shown only on outgoing messages.
        cancelButton.setVisibility(message.isTypeOutbox() ? View.VISIBLE : View.GONE);
        // State one: the file is local and no upload is running. The view is built from the local
        // paths.
        if (message.isAttachmentDownloaded() && !message.isAttachmentUploadInProgress()) {
            String[] filePaths = new String[message.getFilePaths().size()];
            int i = 0;
            // Each path rewrites the same views, so with several paths the last image or supported
            // video decides what is shown.
            for (String filePath : message.getFilePaths()) {
                filePaths[i++] = filePath;
                String mimeType = FileUtils.getMimeType(filePath);
                if (mimeType != null && mimeType.startsWith("image")) {
                    attachmentView.setVisibility(View.GONE);
                    videoIcon.setVisibility(View.GONE);
                    preview.setVisibility(View.VISIBLE);
                    // Clears the old bitmap so a recycled row does not briefly show the previous
                    // image while Glide loads the new one.
                    preview.setImageBitmap(null);
                    downloadLayout.setVisibility(View.GONE);
                    attachedFileName.setVisibility(View.GONE);
                    downloadProgressLayout.setVisibility(View.GONE);
                    if (Utils.isValidContextForGlide(context)) {
                        // GIFs are loaded with asGif so they animate; other images load as still
                        // pictures. Both are skipped when the context cannot be used by Glide.
                        if (mimeType.contains("gif")) {
                            Glide
                                    .with(context)
                                    .asGif()
                                    .load(new File(filePath))
                                    .into(preview);
                        } else {
                            Glide
                                    .with(context)
                                    .load(new File(filePath))
                                    .into(preview);
                        }
                    }
                    downloadProgressBar.setVisibility(View.GONE);
                } else if (mimeType != null && mimeType.startsWith("video") && FileUtils.isSupportedVideo(filePath)) {
                    preview.setImageBitmap(null);
                    preview.setVisibility(View.VISIBLE);
                    videoIcon.setVisibility(View.VISIBLE);
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadLayout.setVisibility(View.GONE);
                    downloadProgressLayout.setVisibility(View.GONE);
                    // Video frames are cached under the message key. On a miss, a thumbnail is
                    // made from the local file, stored in the cache and shown.
                    if (imageCache.getBitmapFromMemCache(message.getKeyString()) != null) {
                        preview.setImageBitmap(imageCache.getBitmapFromMemCache(message.getKeyString()));
                    } else {
                        imageCache.addBitmapToCache(message.getKeyString(), fileClientService.getOrCreateVideoThumbnailFromLocalFilePath(filePath));
                        preview.setImageBitmap(fileClientService.getOrCreateVideoThumbnailFromLocalFilePath(filePath));
                    }
                    // Videos show their file name under the preview; the image branch hides it.
                    showVideoFileName(attachedFileName, message);
                }
            }
        } else {
            // State two: the upload is still running. The AttachmentView is given the progress
            // widgets and the message so it can show upload progress, and the retry option is
            // hidden.
            if (message.isAttachmentUploadInProgress()) {
                preview.setImageDrawable(null);
                preview.setImageBitmap(null);
                downloadProgressLayout.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                videoIcon.setVisibility(View.GONE);
                attachmentView.setProressBar(downloadProgressBar);
                attachmentView.setDownloadProgressLayout(downloadProgressLayout);
                attachmentView.setMessage(message);
                attachmentView.setVisibility(View.VISIBLE);
                attachedFileName.setVisibility(View.GONE);
                retryLayout.setVisibility(View.GONE);
            } else if (AttachmentManager.isAttachmentInProgress(message.getKeyString())) {
                preview.setImageDrawable(null);
                preview.setImageBitmap(null);
                attachmentView.setMessage(message);
                attachmentView.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                videoIcon.setVisibility(View.GONE);
                attachmentView.setProressBar(downloadProgressBar);
                attachmentView.setDownloadProgressLayout(downloadProgressLayout);
                preview.setVisibility(View.VISIBLE);
                // Passing null as the play icon keeps the video icon hidden during the download,
                // since showPreview only changes it when one is supplied.
                showPreview(message, preview, downloadLayout, null);

                FileMeta fileMeta;
                // The assignment inside the condition reads the metas once. The name is shown when
                // the content type contains video or the name is a supported video format.
                if (((fileMeta = message.getFileMetas()) != null && fileMeta.getContentType().contains("video"))
                        || (fileMeta != null && FileUtils.isSupportedVideo(fileMeta.getName()))) {
                    showVideoFileName(attachedFileName, message);
                } else {
                    attachedFileName.setVisibility(View.GONE);
                }
                attachmentView.setDownloadProgressLayout(downloadProgressLayout);
                downloadProgressLayout.setVisibility(View.VISIBLE);
            } else {
                // State four: the attachment is remote and not downloaded. The preview stays
                // hidden while showPreview picks the thumbnail path, then it is shown.
                preview.setVisibility(View.GONE);
                showPreview(message, preview, downloadLayout, videoIcon);
                preview.setVisibility(View.VISIBLE);
                if (message.getFileMetas() != null) {
                    final FileMeta fileMeta = message.getFileMetas();
                    // Shows the download layout again after showPreview hid it, and hides the
                    // progress layout because no transfer is running.
                    downloadLayout.setVisibility(View.VISIBLE);
                    downloadProgressLayout.setVisibility(View.GONE);
                    if (fileMeta.getContentType().contains("video") || FileUtils.isSupportedVideo(fileMeta.getName())) {
                        showVideoFileName(attachedFileName, message);
                    } else {
                        attachedFileName.setVisibility(View.GONE);
                    }
                }
            }
        }
        // A canceled transfer overrides the branch above: the progress UI is hidden and the retry
        // option is shown.
        if (message.isCanceled()) {
            downloadProgressLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        } else {
            retryLayout.setVisibility(View.GONE);
        }

        // Retry resends the attachment, but only when there is a network connection and the first
        // local file still exists.
        retryLayout.setOnClickListener(view -> {
            if (Utils.isInternetAvailable(context)) {
                File file = null;
                if (message != null && message.getFilePaths() != null) {
                    file = new File(message.getFilePaths().get(0));
                }
                // With no file paths, file stays null, so the existence check is skipped and the
                // resend goes ahead.
                if (file != null && !file.exists()) {
                    Toast.makeText(context, context.getString(R.string.com_kbm_file_does_not_exist), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, context.getString(R.string.com_kbm_brand_messenger_resending_attachment), Toast.LENGTH_LONG).show();
                uploadProgressBar.setVisibility(View.VISIBLE);
                retryLayout.setVisibility(View.GONE);
                // Clears the canceled flag in memory and in the database (0) before resending, so
                // the row does not show retry again when it is rebound.
                message.setCanceled(false);
                messageDatabaseService.updateCanceledFlag(message.getMessageId(), 0);
                if (sendMessageInterfaceCallBack != null) {
                    sendMessageInterfaceCallBack.sendMessage(message);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.com_kbm_internet_connection_not_available), Toast.LENGTH_SHORT).show();
            }
        });
        // Tapping the progress layout cancels the download, clears the in-progress flag on the
        // message, and recomputes the download icon, which then shows again.
        downloadProgressLayout.setOnClickListener(view -> {
            attachmentView.setVisibility(View.GONE);
            attachmentView.cancelDownload();
            downloadProgressLayout.setVisibility(View.GONE);
            // update status in messageObject
            message.setAttDownloadInProgress(false);
            updateVideoDownloadIconVisibility(message, downloadMediaIcon);
        });

        // A downloaded attachment opens full view, after a permission prompt if needed. An
        // attachment that is not downloaded is downloaded (images) or streamed (videos).
        preview.setOnClickListener(v -> {
            if (message.isAttachmentDownloaded()) {
                if (storagePermissionListener.isPermissionGranted()) {
                    showFullView(message);
                } else {
                    storagePermissionListener.checkPermission(didGrant -> {
                        if (didGrant) {
                            showFullView(message);
                        }
                    });
                }
            } else {
                streamMediaFullView(message);
            }
        });

        // Returning false leaves the long press unconsumed, so default long-press handling can
        // still run.
        preview.setOnLongClickListener(view -> false);

        // Unlike the preview, this opens full view without checking the download state; a failure
        // inside showFullView is caught and only logged.
        attachmentView.setOnClickListener(v -> {
            if (storagePermissionListener.isPermissionGranted()) {
                showFullView(message);
            } else {
                storagePermissionListener.checkPermission(didGrant -> {
                    if (didGrant) {
                        showFullView(message);
                    }
                });
            }
        });
        attachmentView.setOnLongClickListener(view -> false);

        if (attachedFileName != null) {
            attachedFileName.setOnLongClickListener(view -> false);
        }
        // Starts a download only when none is running, the file is not already local, and no
        // upload is in progress, so repeated taps do not start duplicate downloads.
        downloadMediaIcon.setOnClickListener(v -> {
            if (!message.isAttachmentDownloaded() && !message.isAttachmentUploadInProgress() && !message.isAttDownloadInProgress()) {
                downloadMedia(message);
                updateVideoDownloadIconVisibility(message, downloadMediaIcon, true);
            }
        });

        cancelButton.setOnClickListener(v -> {
            // Cancellation is handled entirely by the AttachmentView.
            attachmentView.cancelDownload();
        });
        // The upload spinner shows only for outgoing messages that are not canceled and are still
        // uploading.
        if (message.isTypeOutbox() && !message.isCanceled()) {
            uploadProgressBar.setVisibility(message.isAttachmentUploadInProgress() ? View.VISIBLE : View.GONE);
        } else {
            uploadProgressBar.setVisibility(View.GONE);
        }
        // When a sent-bubble colour is configured, it tints both spinners. The string must be a
        // colour Color.parseColor accepts, such as "#RRGGBB", or it throws
        // IllegalArgumentException.
        if (sentMessageBubbleColorHex != null) {
            downloadProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(sentMessageBubbleColorHex), PorterDuff.Mode.SRC_ATOP);
            uploadProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(sentMessageBubbleColorHex), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Recomputes the icon from the message flags without forcing it hidden.
     */
    private void updateVideoDownloadIconVisibility(@Nullable Message messageState, @Nullable ImageView downloadIcon) {
        updateVideoDownloadIconVisibility(messageState, downloadIcon, false);
    }

    /**
     * Null arguments are ignored. With forceHide the icon is always hidden; otherwise it is
     * visible only when the attachment is not downloaded, not downloading and not uploading.
     */
    private void updateVideoDownloadIconVisibility(@Nullable Message messageState, @Nullable ImageView downloadIcon, boolean forceHide) {
        if (downloadIcon == null || messageState == null) return;
        if (forceHide) {
            downloadIcon.setVisibility(View.GONE);
            return;
        }
        if (!messageState.isAttachmentDownloaded() && !messageState.isAttDownloadInProgress() && !messageState.isAttachmentUploadInProgress()) {
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            downloadIcon.setVisibility(View.GONE);
        }
    }
}
