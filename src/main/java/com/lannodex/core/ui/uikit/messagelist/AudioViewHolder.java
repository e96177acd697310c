/*
 * Shows an audio attachment message as a row with play/pause, seek bar, duration and
 * upload/download controls. setUpHolder picks one of the visual states (upload retry, transfer in
 * progress, not yet downloaded, downloaded) from the message flags and AttachmentManager, and
 * attaches to any background transfer task so its progress shows here. Playback goes through the
 * shared LannoDexAudioManager keyed by the message key string, which plays the file and is
 * also asked for the play/pause icon state and the seek bar position. Every method reads the bound
 * message, so setUpHolder must run after it is set, and it rebuilds the transfer properties and
 * click listeners on every bind.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.attachment.AttachmentManager;
import com.lannodex.core.api.attachment.AttachmentTask;
import com.lannodex.core.api.attachment.AttachmentViewProperties;
import com.lannodex.core.api.conversation.LannoDexConversationService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.attachmentview.LannoDexAudioManager;
import com.lannodex.core.ui.attachmentview.LannoDexAudioRecordManager;
import com.lannodex.core.ui.attachmentview.KBMAttachmentUtils;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;

import java.io.File;
import java.util.List;

public class AudioViewHolder extends MessageViewHolder {

    private static final String TAG = "AudioViewHolder";
    private final ConstraintLayout mainLayout;
    private final ImageView playOrPauseImageview;
    private final ProgressBar uploadOrDownloadProgressBar;
    private final ImageView cancelButton;
    private final ImageView downloadImageView;
    private final ImageView uploadImageView;

    public SeekBar audioSeekbar;
    public TextView audioDuration;
    /**
     * Handler() binds to the looper of the thread that builds the holder, so the seek bar
     * refreshes posted here run on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Background transfer task for this message, either started here or found through
     * AttachmentManager; it stays null when no download has been attached, which cancelDownload
     * uses to treat the click as an upload cancel.
     */
    private AttachmentTask mDownloadThread;
    private final Context context;
    /**
     * Stays 0 until applyColorToUiElements runs; setIconToAudioStateIcon tints the play/pause icon
     * only when it is non-zero.
     */
    private int contrastColor;
    /**
     * Rebuilt in setupAttachmentView on every bind and handed to download tasks so their progress
     * is drawn into this row.
     */
    AttachmentViewProperties attachmentViewProperties;

    public AudioViewHolder(Context context, List<Message> messageList, Contact contact, Channel channel, ContextMenuClickListener listener, View itemView, LannoDexStoragePermissionListener lannoDexStoragePermissionListener, KBMCustomizationSettings kbmCustomizationSettings) {
        super(context, messageList, contact, channel, listener, itemView, lannoDexStoragePermissionListener, kbmCustomizationSettings);
        this.context = context;

        mainLayout = itemView.findViewById(R.id.audio_layout);
        playOrPauseImageview = mainLayout.findViewById(R.id.play_audio);
        audioSeekbar = mainLayout.findViewById(R.id.audio_seekbar);
        audioDuration = mainLayout.findViewById(R.id.audio_duration_textView);
        downloadImageView = mainLayout.findViewById(R.id.download_image);
        uploadImageView = mainLayout.findViewById(R.id.upload_image);
        uploadOrDownloadProgressBar = mainLayout.findViewById(R.id.upload_or_download_progress_bar);
        cancelButton = mainLayout.findViewById(R.id.cancel_button);
    }


    public void showRetry() {
        // A canceled message whose attachment already reached the server only needs downloading
        // again, so it gets the download icon. Otherwise the upload icon is shown so the user can
        // resend it.
        if (message.hasAttachment() && message.isSentToServer()) {
            showPreview();
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            downloadImageView.setVisibility(View.GONE);
            uploadImageView.setVisibility(View.VISIBLE);
            uploadOrDownloadProgressBar.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    //Set the Correct Audio Icons
    public void setAudioIcons() {
        // Icons are updated only when the context is a ConversationActivity; with any other
        // context this method does nothing.
        if (context instanceof ConversationActivity)
            ((ConversationActivity) context).runOnUiThread(() -> {
                // Checked inside the posted block because the message may be unbound by the time
                // it runs.
                if (message == null) return;
                final int state = LannoDexAudioManager.getInstance(context).getAudioState(message.getKeyString());
                Utils.printLog(context, "state:", String.valueOf(state));
                // While the audio is playing, the pause icon is shown
                setIconToAudioStateIcon(state != LannoDexAudioManager.STATE_PLAYING);

            });
    }

    private void showUploadingProgress() {
        Utils.printLog(context, TAG, "showUploadingProgress :: ");
        mainLayout.setVisibility(View.VISIBLE);
        // Reuses the download progress layout, so uploads and downloads look the same.
        showDownloadInProgress();
    }

    private void applyColorToUiElements() {
        // The color comes from the message, so it is recomputed on every bind and recycled rows do
        // not keep the previous message's tint.
        contrastColor = KBMAttachmentUtils.getColorForUiElements(context, message);
        DrawableCompat.wrap(downloadImageView.getDrawable()).setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
        DrawableCompat.wrap(uploadImageView.getDrawable()).setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
        audioDuration.setTextColor(contrastColor);
        uploadOrDownloadProgressBar.getIndeterminateDrawable().setColorFilter(contrastColor, PorterDuff.Mode.MULTIPLY);
        cancelButton.setColorFilter(contrastColor, PorterDuff.Mode.MULTIPLY);
        audioSeekbar.getProgressDrawable().setColorFilter(contrastColor, PorterDuff.Mode.MULTIPLY);
        audioSeekbar.getThumb().setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
    }

    private void setIconToAudioStateIcon(boolean playAudio) {
        if (playAudio) {
            playOrPauseImageview.setImageResource(R.drawable.kbm_play_audio);
        } else {
            playOrPauseImageview.setImageResource(R.drawable.kbm_pause_audio);
        }
        if (contrastColor != 0) {
            playOrPauseImageview.getDrawable().setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    //Updating the seekbar to show the progress of audio
    private void updateLannoDexSeekBar() {
        // The player is looked up by message key on each call, so a row only follows the player of
        // its own message.
        final MediaPlayer mediaplayer = LannoDexAudioManager.getInstance(context).getMediaPlayer(message.getKeyString());

        if (mediaplayer == null) {
            // With no player for this message, the bar is reset to the start.
            audioSeekbar.setProgress(0);

        } else if (mediaplayer.isPlaying()) {
            // Max is the duration and progress the position in the same units. For example, with a
            // 30000 duration at 12000 the thumb sits at 40%.
            audioSeekbar.setMax(mediaplayer.getDuration());
            audioSeekbar.setProgress(mediaplayer.getCurrentPosition());
            Runnable seekBarUpdate = this::updateLannoDexSeekBar;
            // Polls itself every 500 ms only while playing; once the player pauses or stops, the
            // next call takes the else branch and the loop ends.
            mHandler.postDelayed(seekBarUpdate, 500);
        } else {
            audioSeekbar.setMax(mediaplayer.getDuration());
            audioSeekbar.setProgress(mediaplayer.getCurrentPosition());

        }
    }

    private void setupAttachmentView() {
        attachmentViewProperties = new AttachmentViewProperties(mainLayout.getWidth(), mainLayout.getHeight(), context, message);
        // Attaches to a transfer that is already running only if none is held yet, so a second
        // bind does not replace the task it already has.
        if (mDownloadThread == null && AttachmentManager.isAttachmentInProgress(message.getKeyString())) {
            mDownloadThread = AttachmentManager.getBGThreadForAttachment(message.getKeyString());
            if (mDownloadThread != null)
                mDownloadThread.setAttachementViewNew(attachmentViewProperties);
        }
    }

    private void registerEvents() {
        // setOnClickListener replaces the earlier listener, so registering again on each bind does
        // not stack handlers.
        downloadImageView.setOnClickListener(view -> {
            if (storagePermissionListener.isPermissionGranted()) {
                // A download is started only if none is running for this key, which keeps a second
                // tap from starting a second transfer.
                if (!AttachmentManager.isAttachmentInProgress(message.getKeyString())) {
                    mDownloadThread = AttachmentManager.startDownload(attachmentViewProperties, false);
                    showDownloadInProgress();
                }
                //Attach the progress bar to the ongoing thread that exists previously
                if (mDownloadThread == null) {
                    mDownloadThread = AttachmentManager.getBGThreadForAttachment(message.getKeyString());
                    if (mDownloadThread != null)
                        mDownloadThread.setAttachementViewNew(attachmentViewProperties);
                }
            } else {
                // Without permission, the same start-or-attach steps run only after the user
                // grants it; a denial leaves the row unchanged.
                storagePermissionListener.checkPermission(didGrant -> {
                    if (didGrant) {
                        if (!AttachmentManager.isAttachmentInProgress(message.getKeyString())) {
                            mDownloadThread = AttachmentManager.startDownload(attachmentViewProperties, false);
                            showDownloadInProgress();
                        }

                        //Attach the progress bar to the ongoing thread that exists previously
                        if (mDownloadThread == null) {
                            mDownloadThread = AttachmentManager.getBGThreadForAttachment(message.getKeyString());
                            if (mDownloadThread != null)
                                mDownloadThread.setAttachementViewNew(attachmentViewProperties);
                        }
                    }
                });
            }
        });

        playOrPauseImageview.setOnClickListener(view -> {
            if (storagePermissionListener.isPermissionGranted()) {
                playAudio();
            } else {
                storagePermissionListener.checkPermission(didGrant -> {
                    if (didGrant) {
                        playAudio();
                    }
                });
            }
        });

        //To cancel the ongoing download on click of cancel button
        cancelButton.setOnClickListener(view -> cancelDownload());

        uploadImageView.setOnClickListener(view -> {
            // Clears the canceled flag in memory and in the database (0) before resending, so the
            // next bind does not show the retry state again.
            message.setCanceled(false);
            new MessageDatabaseService(context).updateCanceledFlag(message.getMessageId(), 0);
            new LannoDexConversationService(context).sendMessage(message, null);
            showDownloadInProgress();
        });
    }

    private void showPreview() {
        mainLayout.setVisibility(View.VISIBLE);
        downloadImageView.setVisibility(View.VISIBLE);
        uploadImageView.setVisibility(View.GONE);

        uploadOrDownloadProgressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void showDownloadInProgress() {
        mainLayout.setVisibility(View.VISIBLE);
        uploadOrDownloadProgressBar.setVisibility(View.VISIBLE);
        // The cancel button is shown only for incoming messages; outgoing rows show progress
        // without it.
        cancelButton.setVisibility(message.isTypeOutbox() ? View.GONE : View.VISIBLE);

        downloadImageView.setVisibility(View.GONE);
        uploadImageView.setVisibility(View.GONE);
    }


    private void showDownloaded() {
        mainLayout.setVisibility(View.VISIBLE);
        downloadImageView.setVisibility(View.GONE);
        uploadOrDownloadProgressBar.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        uploadImageView.setVisibility(View.GONE);
        // After the transfer views are hidden, the play/pause icon is refreshed from the current
        // playback state.
        setAudioIcons();
    }

    //Play the audio on click of the play button
    private void playAudio() {
        // With no local file there is nothing to play, so the tap is ignored.
        if (message.getFilePaths() == null) {
            return;
        }
        Uri uri = null;
        if (Utils.hasNougat()) {//On Nougat and above the Uri is obtained from the audio record manager
            try {
                // This cast requires the holder to be built with a FragmentActivity context. On
                // IllegalArgumentException the message is logged and uri stays null, which is
                // still passed to play.
                uri = new LannoDexAudioRecordManager((FragmentActivity) context).getOutputFile(message);
            } catch (IllegalArgumentException e) {
                Utils.printLog(context, TAG, e.getMessage());
            }

        } else {//Below Nougat the Uri is built directly from the file path
            uri = Uri.fromFile(new File(message.getFilePaths().get(0)));
            Log.i(TAG, uri.toString());
        }

        //Audio Manager will play the corresponding audio
        LannoDexAudioManager.getInstance(context).play(uri, this);

        //Update the audio icons for the new playback state
        setAudioIcons();

        //Update the Seek bar after the audio is played.
        updateLannoDexSeekBar();
    }

    //Cancel the ongoing download, or mark the ongoing upload as canceled
    private void cancelDownload() {
        // With no download task held, the tap can only mean an outgoing upload; it is marked
        // canceled, and the view is left for the next bind to switch to retry.
        if (mDownloadThread == null) {
            if (message.isAttachmentUploadInProgress()) {
                message.setCanceled(true);
            }
            return;
        }
        // Stops and removes the task, then the download icon comes back so the user can start
        // again.
        AttachmentManager.removeDownload(mDownloadThread, true);
        showPreview();
    }

    @Override
    public void setUpHolder() {
        super.setUpHolder();
        // Set here as well as in showDownloadInProgress because some state branches below never
        // touch the cancel button.
        cancelButton.setVisibility(message.isTypeOutbox() ? View.GONE : View.VISIBLE);
        // Runs before the icon update so contrastColor is set when the play/pause drawable is
        // tinted.
        applyColorToUiElements();
        setAudioIcons();
        updateLannoDexSeekBar();
        // Must come before registerEvents and the state checks, which pass
        // attachmentViewProperties to download tasks.
        setupAttachmentView();
        registerEvents();

        // Canceled is checked first, so a canceled upload shows retry even if the message still
        // reports an upload in progress.
        if (message.isCanceled()) {
            showRetry();
        } else if (message.isAttachmentUploadInProgress() && !message.isCanceled()) {
            showUploadingProgress();
        } else if (AttachmentManager.isAttachmentInProgress(message.getKeyString())) {
            // Reattaches this row to a download that is still running, for example after the row
            // was recycled and bound again.
            mDownloadThread = AttachmentManager.getBGThreadForAttachment(message.getKeyString());
            if (mDownloadThread != null)
                mDownloadThread.setAttachementViewNew(attachmentViewProperties);
            showDownloadInProgress();
        } else if (message.isAttachmentDownloaded()) {
            showDownloaded();
            setAudioIcons();
        } else {
            showPreview();
        }

        mainLayout.setContentDescription(context.getString(R.string.com_kbm_content_description_audio_message));

        // File metadata without a local path means the audio is not on the device yet, so the
        // duration shows as zero and the seek bar description uses quantity 0.
        if (message.getFileMetas() != null && message.getFilePaths() == null) {
            audioDuration.setText("00:00");
            final String seekbarContentDescription = LannoDexService.getContext(context).getResources().getQuantityString(R.plurals.com_kbm_audio_seekbar_content_description_seconds, 0, 0);
            audioSeekbar.setContentDescription(seekbarContentDescription);
            setAudioIcons();
        } else if (message.getFilePaths() != null) {
            final String filePath = message.getFilePaths().get(0);
            // The duration is read from the file only once it is fully downloaded.
            if (message.isAttachmentDownloaded())
                LannoDexAudioManager.getInstance(context).updateAudioDuration(audioDuration, filePath, message.getKeyString());
            setAudioIcons();
        }

    }
}
