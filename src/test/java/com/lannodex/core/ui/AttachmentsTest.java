/*
 * Drives the attachment options of a signed-in conversation screen end to end: picking an image, a
 * document, a recording or a location, and receiving an agent's file. Each test opens the screen,
 * triggers a pick through pick, lets background work finish with settle, then checks both the
 * message rows and what the server holds, using lastOnServer and fromServer. The cancel tests hold
 * background work with a latch so that in-progress views can be checked before releasing it.
 * Activity results and permissions are fed in by hand through the shadows.
 */
package com.lannodex.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannodex.commons.file.KBMFileProvider;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.attachment.AttachmentManager;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.attachmentview.LannoDexAudioManager;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.conversation.activity.FullScreenImageActivity;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.ui.uikit.messagelist.AttachmentDocumentViewHolder;
import com.lannodex.core.ui.uikit.messagelist.AudioViewHolder;
import com.lannodex.core.ui.uikit.messagelist.ImageOrVideoViewHolder;
import com.lannodex.core.ui.uikit.messagelist.LocationViewHolder;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** Attachments on the conversation screen that LannoDexManager.show opens: pick, send, upload, download and show. */
public class AttachmentsTest extends KitTest {

    /**
     * Authority the documents are shared under. The open-intent check compares against a URI built
     * with it, so it must match the authority the screen uses.
     */
    private static final String PROVIDER = "com.lannodex.core.ui.lannodex.provider";
    /**
     * Set by each test with showScreen before any helper runs, because pick, row and sendPicked
     * all read it.
     */
    private ConversationActivity activity;

    @Before
    public void signIn() throws Exception {
        // Runs before every test, so each one starts signed in as the same user.
        login("files-user");
    }

    /** Opens the composer's attachment options and taps the one with that label. */
    private void pick(int label) {
        activity.findViewById(R.id.attach_button).performClick();
        RecyclerView options = activity.findViewById(R.id.attachment_options);
        // RecyclerView creates its child rows only when laid out, so layOut runs before the
        // children are read.
        layOut(options);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = (TextView) options.getChildAt(i);
            // Matches the option by its visible label, which assumes every child is a TextView.
            // Throws when no label matches, so a renamed option fails here clearly.
            if (option.getText().toString().equals(activity.getString(label))) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError("no option " + activity.getString(label));
    }

    /** The holder of the last row, of the given kind. */
    private <T extends MessageViewHolder> T row(Class<T> kind) {
        List<RecyclerView.ViewHolder> rows = holders();
        // Walks backwards so that the newest row of that kind is returned.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (kind.isInstance(rows.get(i))) return kind.cast(rows.get(i));
        }
        throw new AssertionError("no " + kind.getSimpleName() + " row");
    }

    private static int visibility(MessageViewHolder row, int id) {
        return row.itemView.findViewById(id).getVisibility();
    }

    private File image(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8 × 8 PNG; the map test relies on that 8 px width to tell its cached image from
            // the thumbnail.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks the file in ShareMediaActivity, which the gallery option starts for a result. */
    private void sendPicked(File file) {
        pick(R.string.com_kbm_gallery_fragment_title);
        // Checks the class and request code before answering, because the screen handles the
        // result by its request code; then returns the file path the way ShareMediaActivity would.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShareMediaActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(ShareMediaActivity.SEND_MEDIA_REQUEST_CODE, picker.requestCode);
        Intent data = new Intent().putStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS, new ArrayList<>(Arrays.asList(file.getPath())));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    /** The server's last message of the user's conversations. */
    private JsonObject lastOnServer() throws Exception {
        // since=0 asks for every message. An empty list gives null, which the tests use to assert
        // that nothing was sent.
        JsonArray messages = JsonParser.parseString(new HttpRequestUtils(context).get("/v1/messages?since=0")).getAsJsonArray();
        return messages.size() == 0 ? null : messages.get(messages.size() - 1).getAsJsonObject();
    }

    private byte[] fromServer(JsonObject message) throws Exception {
        File copy = new File(context.getCacheDir(), "from-server");
        // The file is looked up by fileMeta.blobKey. The same "from-server" file is overwritten on
        // each call, so read its bytes before the next download.
        new HttpRequestUtils(context).download("/v1/files/" + message.getAsJsonObject("fileMeta").get("blobKey").getAsString(), copy);
        return Files.readAllBytes(copy.toPath());
    }

    /** The agent uploads a file to /v1/files (without a token) and posts a message with its metadata. */
    private void agentSendsFile(String name, String type, byte[] bytes) throws Exception {
        // Uploads the raw bytes with the name and type in headers. The server's JSON reply becomes
        // the message's fileMeta, so the agent's message points at the uploaded blob.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/v1/files").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("X-File-Name", name);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        JsonObject body = new JsonObject();
        body.add("fileMeta", JsonParser.parseReader(new InputStreamReader(connection.getInputStream())).getAsJsonObject());
        agent("messages", body);
    }

    @Test
    public void aPickedImageIsUploadedShownAndOpenedFullScreen() throws Exception {
        activity = showScreen();
        pick(R.string.com_kbm_camera_option);
        // The camera option also starts a picker for a result with the media request code. This
        // consumes that start before sendPicked picks from the gallery.
        assertEquals(ShareMediaActivity.SEND_MEDIA_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File photo = image("photo.png");
        sendPicked(photo);
        settle();

        JsonObject sent = lastOnServer();
        assertEquals("image/png", sent.getAsJsonObject("fileMeta").get("contentType").getAsString());
        // The bytes downloaded by blobKey must equal the picked file, proving that the upload
        // stored the file unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fromServer(sent));
        ImageOrVideoViewHolder row = row(ImageOrVideoViewHolder.class);
        assertEquals(View.VISIBLE, visibility(row, R.id.preview));
        // After settle the upload is done: the preview shows and the progress, download and retry
        // views are all hidden.
        assertEquals(View.GONE, visibility(row, R.id.media_upload_progress_bar));
        assertEquals(View.GONE, visibility(row, R.id.attachment_download_progress_layout));
        assertEquals(View.GONE, visibility(row, R.id.attachment_retry_layout));

        row.itemView.findViewById(R.id.preview).performClick();
        ShadowActivity.IntentForResult full = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FullScreenImageActivity.class.getName(), full.intent.getComponent().getClassName());
        Message shown = (Message) GsonUtils.getObjectFromJson(full.intent.getStringExtra("message_json"), Message.class);
        // The viewer receives the message as JSON, and for a sent image its path is still the
        // local file that was picked.
        assertEquals(photo.getPath(), shown.getFilePaths().get(0));
        // Starting the viewer with that very intent checks that it accepts the message and does
        // not finish straight away.
        FullScreenImageActivity viewer = Robolectric.buildActivity(FullScreenImageActivity.class, full.intent).setup().get();
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void aPickedDocumentIsCopiedAndSent() throws Exception {
        activity = showScreen();
        pick(R.string.com_kbm_conversation_attachment_message_file);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File picked = new File(context.getCacheDir(), "terms.pdf");
        Files.write(picked.toPath(), "%PDF terms".getBytes());
        Uri uri = KBMFileProvider.getUriForFile(context, PROVIDER, picked);
        // The picked document arrives as a provider content URI, as a document picker would return
        // it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();

        // The content is copied under files/LannoDex/other, keeping the picked file's name.
        File copy = new File(context.getFilesDir(), "LannoDex/other/terms.pdf");
        assertArrayEquals("%PDF terms".getBytes(), Files.readAllBytes(copy.toPath()));
        JsonObject sent = lastOnServer();
        assertEquals("terms.pdf", sent.getAsJsonObject("fileMeta").get("name").getAsString());
        assertArrayEquals("%PDF terms".getBytes(), fromServer(sent));
        assertEquals("terms.pdf", row(AttachmentDocumentViewHolder.class).attachedFileName.getText().toString());

        // Another document of the same name is copied beside the first, which stays as it was.
        pick(R.string.com_kbm_conversation_attachment_message_file);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // Rewrites the same file behind the same URI, so only the content differs from the first
        // pick.
        Files.write(picked.toPath(), "%PDF new terms".getBytes());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        assertArrayEquals("%PDF terms".getBytes(), Files.readAllBytes(copy.toPath()));
        // The second copy gets the name terms_1.pdf, and it is that copy which is uploaded.
        assertArrayEquals("%PDF new terms".getBytes(), Files.readAllBytes(new File(context.getFilesDir(), "LannoDex/other/terms_1.pdf").toPath()));
        assertArrayEquals("%PDF new terms".getBytes(), fromServer(lastOnServer()));
    }

    @Test
    public void aReceivedFileDownloadsAndOpens() throws Exception {
        // Sent before the screen opens, so the row is already there in the first list. It offers a
        // download because no local file exists yet.
        agentSendsFile("guide.pdf", "application/pdf", "%PDF guide".getBytes());
        activity = showScreen();
        AttachmentDocumentViewHolder row = row(AttachmentDocumentViewHolder.class);
        assertEquals("guide.pdf", row.attachedFileName.getText().toString());
        assertEquals(View.VISIBLE, row.downloadMediaIcon.getVisibility());

        row.downloadMediaIcon.performClick();
        settle();
        // Row holders are fetched again after settle because the row is redrawn and may be bound
        // to another holder.
        row = row(AttachmentDocumentViewHolder.class);
        assertEquals(View.GONE, row.downloadMediaIcon.getVisibility());
        File file = new File(row.message.getFilePaths().get(0));
        assertArrayEquals("%PDF guide".getBytes(), Files.readAllBytes(file.toPath()));

        row.container.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The viewer gets a provider URI with the PDF type and a read grant, since it cannot read
        // the app's private file by its path.
        assertEquals(KBMFileProvider.getUriForFile(context, PROVIDER, file), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** MediaRecorder as on a device: a stopped recording of 5 s is in its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try {
                // Writes after super.stop(), so the file holds bytes once recording ends, as on a
                // device.
                Files.write(new File(getOutputPath()).toPath(), "voice".getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Registers a 5000 ms duration under the output path, so the retriever reports 5 s for
            // this file and the row shows "00:05".
            ShadowMediaMetadataRetriever.addMetadata(getOutputPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aRecordedAudioIsSentAndPlays() throws Exception {
        activity = showScreen();
        pick(R.string.com_kbm_conversation_attachment_message_audio);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first pick asks for RECORD_AUDIO alone. It is granted on the application and then
        // answered through onRequestPermissionsResult, as the system would do.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // With the permission now held, picking again produces the recording, which is sent by the
        // time work settles.
        pick(R.string.com_kbm_conversation_attachment_message_audio);
        settle();

        JsonObject sent = lastOnServer();
        assertEquals(Message.ContentType.AUDIO_MSG.getValue().intValue(), sent.get("contentType").getAsInt());
        assertArrayEquals("voice".getBytes(), fromServer(sent));
        AudioViewHolder row = row(AudioViewHolder.class);
        assertEquals("00:05", row.audioDuration.getText().toString());

        // Every media source reports 5000 ms and prepares with no delay, so playback starts as
        // soon as the tap is handled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ImageView play = row.itemView.findViewById(R.id.play_audio);
        play.performClick();
        // Advancing the main looper by 1.6 s lets playback and its seek-bar updates run. The bar's
        // max is the duration in ms, so progress is at least 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        String key = row.message.getKeyString();
        assertEquals(LannoDexAudioManager.STATE_PLAYING, LannoDexAudioManager.getInstance(context).getAudioState(key));
        assertEquals(R.drawable.kbm_pause_audio, shadowOf(play.getDrawable()).getCreatedFromResId());
        SeekBar seekBar = row.audioSeekbar;
        assertEquals(5000, seekBar.getMax());
        assertTrue(String.valueOf(seekBar.getProgress()), seekBar.getProgress() >= 1000);

        // A second tap on the same button pauses, and idle runs the posted work that swaps the
        // icon back.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LannoDexAudioManager.STATE_PAUSED, LannoDexAudioManager.getInstance(context).getAudioState(key));
        assertEquals(R.drawable.kbm_play_audio, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLocationIsAskedForSentAndItsRowOpensTheMap() throws Exception {
        activity = showScreen();
        pick(R.string.com_kbm_conversation_message_location);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granted while no position is known yet: nothing is sent.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.com_kbm_location_unavailable), ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(null, lastOnServer());

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enables the network provider and gives it a last known position, so the next pick has a
        // location to send.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        pick(R.string.com_kbm_conversation_message_location);
        settle();

        JsonObject sent = lastOnServer();
        assertEquals(Message.ContentType.LOCATION.getValue().intValue(), sent.get("contentType").getAsInt());
        // The message text is JSON with lat and lon, which the row later uses for the map address.
        assertEquals("{\"lat\":52.52,\"lon\":13.405}", sent.get("message").getAsString());
        ImageView mapView = row(LocationViewHolder.class).itemView.findViewById(R.id.static_mapview);
        // With no API key in the app's metadata the row shows the offline thumbnail, while a tap
        // still opens a map link for the coordinates.
        assertEquals("no key: no map", R.drawable.kbm_map_offline_thumbnail, shadowOf(mapView.getDrawable()).getCreatedFromResId());
        mapView.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=52.52,13.405", map.getDataString());
    }

    @Test
    public void aLocationRowShowsTheMapSignedWithTheHostsKey() throws Exception {
        // Puts the key into the app's manifest metadata, where the row reads it to sign the static
        // map address.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.geo.API_KEY", "host-key");
        // The map service can't be reached here: the image is cached under the address the row must ask for.
        String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=400x400&center=52.52,13.405&markers=color:red%7C52.52,13.405&key=host-key";
        File folder = new File(context.getCacheDir(), "kbm_images");
        folder.mkdirs();
        // The cache file is named by the name-based UUID of the address's UTF-8 bytes. Any change
        // in parameter order or encoding, such as the %7C separator, would miss this file and the
        // assertions below would fail.
        Files.copy(image("map.png").toPath(), new File(folder, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString()).toPath());
        JsonObject body = new JsonObject();
        body.addProperty("contentType", Message.ContentType.LOCATION.getValue());
        body.addProperty("message", "{\"lat\":52.52,\"lon\":13.405}");
        agent("messages", body);
        activity = showScreen();
        settle();

        ImageView map = row(LocationViewHolder.class).itemView.findViewById(R.id.static_mapview);
        assertTrue(map.getDrawable() instanceof BitmapDrawable);
        assertEquals("the cached 8 px map, not the offline thumbnail", 8, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aCanceledUploadShowsRetryAndRetrySendsIt() throws Exception {
        activity = showScreen();
        // While the latch is held the upload stays in progress, so the row still shows its upload
        // and progress views.
        CountDownLatch latch = holdTasks();
        sendPicked(image("late.png"));
        ImageOrVideoViewHolder row = row(ImageOrVideoViewHolder.class);
        assertEquals(View.VISIBLE, visibility(row, R.id.media_upload_progress_bar));
        assertEquals(View.VISIBLE, visibility(row, R.id.attachment_download_progress_layout));

        // Cancels before the held upload is released. Once settled, the message is marked
        // canceled, the retry view shows and the server has no message.
        row.itemView.findViewById(R.id.attachment_download_cancel).performClick();
        latch.countDown();
        settle();
        row = row(ImageOrVideoViewHolder.class);
        assertTrue(row.message.isCanceled());
        assertEquals(View.VISIBLE, visibility(row, R.id.attachment_retry_layout));
        assertEquals(null, lastOnServer());

        // Retry uploads the same file again; the row then counts as sent and the retry view is
        // hidden.
        row.itemView.findViewById(R.id.attachment_retry_layout).performClick();
        settle();
        row = row(ImageOrVideoViewHolder.class);
        assertEquals(View.GONE, visibility(row, R.id.attachment_retry_layout));
        assertTrue(row.message.isSentToServer());
        assertEquals("late.png", lastOnServer().getAsJsonObject("fileMeta").get("name").getAsString());
    }

    @Test
    public void aCanceledDownloadStopsAndCanBeStartedAgain() throws Exception {
        agentSendsFile("view.png", "image/png", Files.readAllBytes(image("view.png").toPath()));
        activity = showScreen();
        ImageOrVideoViewHolder row = row(ImageOrVideoViewHolder.class);
        // A received image that is not yet local shows the download view.
        assertEquals(View.VISIBLE, visibility(row, R.id.attachment_download_layout));
        String key = row.message.getKeyString();

        CountDownLatch latch = holdTasks();
        // The download is started while work is held, so it is still in progress when the progress
        // view is tapped, and that tap cancels it.
        row.downloadMediaIcon.performClick();
        assertTrue(AttachmentManager.isAttachmentInProgress(key));
        assertEquals(View.VISIBLE, visibility(row, R.id.attachment_download_progress_layout));
        row.itemView.findViewById(R.id.attachment_download_progress_layout).performClick();
        assertFalse(AttachmentManager.isAttachmentInProgress(key));
        assertEquals(View.VISIBLE, row.downloadMediaIcon.getVisibility());
        // Releasing the held work after the cancel must not finish the download: the message stays
        // not downloaded.
        latch.countDown();
        settle();
        assertFalse(row(ImageOrVideoViewHolder.class).message.isAttachmentDownloaded());

        // The second download runs freely and leaves a local file at the message's path.
        row.downloadMediaIcon.performClick();
        settle();
        row = row(ImageOrVideoViewHolder.class);
        assertNotNull(row.message.getFilePaths());
        assertTrue(new File(row.message.getFilePaths().get(0)).isFile());
        // The finished download's broadcast redrew the row: the local image replaces the download view.
        assertEquals(View.VISIBLE, visibility(row, R.id.preview));
        assertEquals(View.GONE, visibility(row, R.id.main_attachment_view));
        assertEquals(View.GONE, visibility(row, R.id.attachment_download_layout));
        assertEquals(View.GONE, row.downloadMediaIcon.getVisibility());
    }
}
