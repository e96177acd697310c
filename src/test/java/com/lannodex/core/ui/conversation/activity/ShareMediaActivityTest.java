/*
 * Drives ShareMediaActivity under Robolectric, started the way a host starts it. addDevice builds
 * the device before each test: two camera lenses and an H.264 encoder through camera and codec
 * shadows, camera and audio permissions granted, and a Media content provider serving picked
 * media. Tests move between CameraFragment, GalleryFragment and PreviewPhotoOrVideoFragment by
 * clicking views and tapping RecyclerView tiles. They then read the result code and the file paths
 * the activity finishes with. CameraX opens cameras on its own threads, so waitFor polls while
 * idling the main looper, and closeCameraX shuts the process-wide provider after each test.
 */
package com.lannodex.core.ui.conversation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.ui.KitTest;
import com.lannodex.core.ui.LannoDexManager;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.adapter.GalleryObject;
import com.lannodex.core.ui.conversation.fragment.CameraFragment;
import com.lannodex.core.ui.conversation.fragment.GalleryFragment;
import com.lannodex.core.ui.conversation.fragment.PreviewPhotoOrVideoFragment;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The media picker as a host starts it: camera, gallery, preview and their rules. */
public class ShareMediaActivityTest extends KitTest {

    /**
     * Kept so tests can pause, resume and destroy the activity, as parkCapture and the gallery
     * test's reopening do.
     */
    private ActivityController<ShareMediaActivity> controller;
    private ShareMediaActivity activity;
    /**
     * The provider instance Robolectric registered, kept so a test can check the cursors it handed
     * out.
     */
    private Media media;

    /** The device: a back and a front lens added through Robolectric's camera shadows, and the system's media. */
    @Before
    public void addDevice() {
        // Registers Media under its authority, so Uris from Media.add resolve to its query and
        // getType.
        media = Robolectric.setupContentProvider(Media.class, Media.AUTHORITY);
        // Granted up front so the camera opens without a prompt. refusedCameraShowsTheErrorMessage
        // denies them again for its own run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        addEncoder();
        // Each lens is registered with its facing constant as the camera id, so the front and back
        // ids differ.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            // The HAL's formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YCbCr_420_888.
            for (int format : new int[]{0x21, 0x22, 0x23}) {
                // Every format gets the same three sizes. The largest, 1280x720, matches the
                // encoder format in addEncoder.
                for (Size size : new Size[]{new Size(320, 240), new Size(640, 480), new Size(1280, 720)}) map.addOutputSize(format, size);
            }
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            shadowOf((CameraManager) context.getSystemService(CameraManager.class)).addCamera(String.valueOf(facing), characteristics);
        }
    }

    /** Video mode asks the device for an H.264 encoder. */
    private static void addEncoder() {
        // The encoder takes 1280x720 AVC at Baseline profile, level 3.1, with surface input.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
    }

    /** CameraX is one per process: the next test's application gets its own. */
    @After
    public void closeCameraX() throws Exception {
        // get() on the shutdown future blocks until CameraX has finished shutting down, before the
        // next test's application starts.
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get();
    }

    /** Starts the picker as a host does: startActivityForResult(new Intent(context, ShareMediaActivity.class), ...). */
    private void open() {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible. idle() then runs what those steps posted to the main looper.
        controller = Robolectric.buildActivity(ShareMediaActivity.class, new Intent(context, ShareMediaActivity.class)).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every main-looper task due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private Fragment shown() {
        // The fragment in main_layout is the screen on show; tests check its class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private CameraState.Type state(CameraSelector lens) throws Exception {
        // Reads the latest CameraState the provider has published for the lens.
        return ProcessCameraProvider.getInstance(context).get().getCameraInfo(lens).getCameraState().getValue().getType();
    }

    private void tapTile(int list, int position) {
        // Gallery tiles are clicked on their image view, and preview-strip tiles on preview_image.
        tapTile(list, position, list == R.id.image_grid ? R.id.image : R.id.preview_image);
    }

    private void tapTile(int list, int position, int view) {
        RecyclerView recycler = activity.findViewById(list);
        // Scrolling first makes RecyclerView bind the position, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        recycler.scrollToPosition(position);
        idle();
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
        idle();
    }

    /** A capture the screen got while paused (the stand-in camera makes no image), as CameraFragment parks it. */
    private File parkCapture(String name, String mimeType) throws IOException {
        // Writes three bytes into the kit's internal file path and puts the file in the
        // ARG_ON_PAUSED_FILE extra. The pause and resume that follow make the activity show the
        // preview for it.
        File file = FileClientService.getLannoDexInternalFilePath(name, activity, mimeType);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        activity.getIntent().putExtra("ARG_ON_PAUSED_FILE", file);
        controller.pause().resume();
        idle();
        return file;
    }

    @Test
    public void cameraOpensSwitchesModeAndLensAndSendsTheCapturedPhoto() throws Exception {
        open();
        assertTrue(shown() instanceof CameraFragment);
        assertEquals("Camera", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        // The back lens opens first. The lens switch later must open the front camera and close
        // the back one.
        waitFor(() -> isOpen(CameraSelector.DEFAULT_BACK_CAMERA));
        View button = activity.findViewById(R.id.camera_capture_button);
        assertEquals("Capture image button", button.getContentDescription());
        // The click yields no image here, so the screen stays on the camera. The mode switch shows
        // up only in the button's content description.
        button.performClick();
        idle();
        click(R.id.btn_video);
        assertEquals("Record video button", button.getContentDescription());
        click(R.id.switch_camera);
        waitFor(() -> isOpen(CameraSelector.DEFAULT_FRONT_CAMERA) && !isOpen(CameraSelector.DEFAULT_BACK_CAMERA));

        // Parking a JPEG reaches the preview. Sending must finish with RESULT_OK and exactly that
        // file's absolute path.
        File photo = parkCapture("JPEG_1_.jpeg", "image/jpeg");
        assertTrue(shown() instanceof PreviewPhotoOrVideoFragment);
        assertEquals("a photo shows no play button", View.GONE, activity.findViewById(R.id.play_video).getVisibility());
        click(R.id.send_button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(photo.getAbsolutePath()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS));
    }

    /** CameraX opens the camera on its own threads; the main looper runs without moving its clock. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms of wall-clock time for up to 10 seconds. Each round idles the main
        // looper so callbacks CameraX posted there can run, and the assertion fails once the
        // deadline has passed.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            idle();
        }
    }

    private boolean isOpen(CameraSelector lens) {
        try {
            return state(lens) == CameraState.Type.OPEN;
        } catch (Exception e) {
            // Wraps checked exceptions from the provider future in an AssertionError, so isOpen
            // fits a BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    /** The system's media, as the photo picker hands them on: content Uris with a name, a type and the date taken. */
    public static class Media extends ContentProvider {
        static final String AUTHORITY = "picker.media";
        /**
         * Every cursor query returns, so a test can assert the activity closed each one.
         */
        final List<Cursor> served = new ArrayList<>();

        /** A medium whose content is its name. */
        static Uri add(String name, long taken) {
            // Builds Uris as the authority, then the date taken, then the name. query reads the
            // date back from the first path segment. The resolver shadow serves the name's bytes
            // as the medium's content, so a sent file can be matched to its pick.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + taken + "/" + name);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(name.getBytes()));
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // A name ending in .jpg is image/jpeg. Any other name becomes video/ plus its
            // extension, so newest.mp4 gives video/mp4 and clip.mkv gives video/mkv.
            return name.endsWith(".jpg") ? "image/jpeg" : "video/" + name.substring(name.lastIndexOf('.') + 1);
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Every requested column gets the name from the last segment, except DATE_TAKEN,
                // which is parsed from the first segment. For example, .../3000/newest.mp4 answers
                // 3000 for DATE_TAKEN and newest.mp4 for the rest.
                row[i] = columns[i].equals(MediaStore.MediaColumns.DATE_TAKEN) ? (Object) Long.valueOf(uri.getPathSegments().get(0)) : uri.getLastPathSegment();
            }
            cursor.addRow(row);
            served.add(cursor);
            return cursor;
        }

        /**
         * Writes change nothing: insert returns null and the other two report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the gallery from the camera and adds the media through the system picker. */
    private void pick(Uri... uris) {
        click(R.id.gallery_btn);
        RecyclerView grid = activity.findViewById(R.id.image_grid);
        // The grid's last tile launches the system picker, which must be an ACTION_PICK_IMAGES
        // request.
        tapTile(R.id.image_grid, grid.getAdapter().getItemCount() - 1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        Intent data = new Intent();
        // The first Uri starts the ClipData and the rest are added as items, the shape of a
        // multi-item picker result.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        data.setClipData(clip);
        // Feeds the result back through the activity's result path, as if the picker had returned
        // OK.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void galleryKeepsPickedMediaNewestFirstAndSendsTheChosenOnesAsFiles() throws Exception {
        // Picked out of date order (1000, 3000, 2000), the gallery must sort them newest first:
        // newest, middle, old.
        Uri old = Media.add("old.jpg", 1000), newest = Media.add("newest.mp4", 3000), middle = Media.add("middle.jpg", 2000);
        open();
        pick(old, newest, middle);
        assertTrue(shown() instanceof GalleryFragment);
        assertEquals(Arrays.asList(newest, middle, old), uris(activity.galleryObjects));
        // Every cursor the activity got from the provider must be closed by the time the picks are
        // shown.
        for (Cursor cursor : media.served) assertTrue("each query's cursor is closed", cursor.isClosed());
        // Destroying the activity and opening a new one shows the picked list outlives a single
        // activity instance.
        controller.pause().stop().destroy();

        open();
        click(R.id.gallery_btn);
        assertEquals("kept for the next time", Arrays.asList(newest, middle, old), uris(activity.galleryObjects));
        // Tile 2 is old.jpg in newest-first order. A single tap outside multi-select previews just
        // that one.
        tapTile(R.id.image_grid, 2);
        assertTrue(shown() instanceof PreviewPhotoOrVideoFragment);
        assertEquals(Arrays.asList(old), uris(activity.selectedGalleryObjects));
        activity.onBackPressed();
        idle();
        assertTrue("back from a single pick returns to the camera", shown() instanceof CameraFragment);

        click(R.id.gallery_btn);
        // The first select_btn click turns multi-select on. Tiles 0 and 2 then pick newest and
        // old, and the second click opens the preview with them.
        click(R.id.select_btn);
        tapTile(R.id.image_grid, 0);
        tapTile(R.id.image_grid, 2);
        click(R.id.select_btn);
        assertTrue(shown() instanceof PreviewPhotoOrVideoFragment);
        click(R.id.send_button);
        settle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS);
        assertEquals(2, paths.size());
        // Each sent file holds the bytes the provider served for its Uri, which is its name, in
        // grid order.
        assertEquals("newest.mp4", new String(Files.readAllBytes(new File(paths.get(0)).toPath())));
        assertEquals("old.jpg", new String(Files.readAllBytes(new File(paths.get(1)).toPath())));
    }

    @Test
    public void twoPicksOfTheSameNameAreSentAsTheirOwnFiles() throws Exception {
        // Both Uris end in IMG_0001.jpg but differ in date and content. The second copy must be
        // saved as IMG_0001_1.jpg instead of overwriting the first.
        Uri first = Media.add("IMG_0001.jpg", 2000), second = Uri.parse("content://" + Media.AUTHORITY + "/1000/IMG_0001.jpg");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(second, () -> new ByteArrayInputStream("other album".getBytes()));
        // Newest first, position 0 is first (taken 2000) and position 1 is second (taken 1000).
        chooseSeveral(Arrays.asList(first, second), 0, 1);
        click(R.id.send_button);
        settle();
        List<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS);
        assertEquals("IMG_0001.jpg", new String(Files.readAllBytes(new File(paths.get(0)).toPath())));
        assertEquals("other album", new String(Files.readAllBytes(new File(paths.get(1)).toPath())));
        assertEquals("IMG_0001_1.jpg", new File(paths.get(1)).getName());
    }

    private static List<Uri> uris(List<GalleryObject> objects) {
        List<Uri> uris = new ArrayList<>();
        for (GalleryObject object : objects) uris.add(object.getUri());
        return uris;
    }

    /** Opens the screen, adds the media and picks the ones at the positions in multi-select, then done. */
    private void chooseSeveral(List<Uri> media, int... positions) {
        open();
        pick(media.toArray(new Uri[0]));
        click(R.id.select_btn);
        for (int position : positions) tapTile(R.id.image_grid, position);
        click(R.id.select_btn);
    }

    @Test
    public void previewStripDeletesAddsPlaysAVideoAndCancels() throws Exception {
        Uri a = Media.add("a.jpg", 3000), b = Media.add("b.mp4", 2000), c = Media.add("c.jpg", 1000);
        chooseSeveral(Arrays.asList(a, b, c), 0, 1);
        RecyclerView strip = activity.findViewById(R.id.recycler_image_preview);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Two selected media and one add tile make three strip items.
        assertEquals("two thumbnails and the add tile", 3, strip.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.play_video).getVisibility());

        // Tapping tile 1 highlights b.mp4, so play_video starts the full-screen player with b's
        // Uri.
        tapTile(R.id.recycler_image_preview, 1);
        click(R.id.play_video);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(LannoDexFullScreenVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(b, play.getParcelableExtra(LannoDexFullScreenVideoActivity.VIDEO_URI));

        // A second tap on the highlighted tile deletes it, leaving only a.
        tapTile(R.id.recycler_image_preview, 1);
        assertEquals("the highlighted tile is deleted", Arrays.asList(a), uris(activity.selectedGalleryObjects));

        // The add tile sits at position 0 and is tapped on its preview_add view. It goes back to
        // the gallery, where tile 2, c.jpg, joins the selection.
        tapTile(R.id.recycler_image_preview, 0, R.id.preview_add);
        assertTrue(shown() instanceof GalleryFragment);
        tapTile(R.id.image_grid, 2);
        click(R.id.select_btn);
        assertTrue(shown() instanceof PreviewPhotoOrVideoFragment);
        assertEquals(Arrays.asList(a, c), uris(activity.selectedGalleryObjects));

        // Cancel finishes the activity with RESULT_CANCELED.
        click(R.id.cancel_button);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void multiSelectionStopsAtTwentyOneWithAWarning() throws Exception {
        List<Uri> media = new ArrayList<>();
        // Dates taken run from 100 down to 79, so newest first puts the grid in list order and
        // positions match indexes.
        for (int i = 0; i < 22; i++) media.add(Media.add("m" + i + ".jpg", 100 - i));
        int[] all = new int[22];
        for (int i = 0; i < 22; i++) all[i] = i;
        // All 22 tiles are tapped. The 22nd is refused with the limit warning, and the first 21
        // stay selected in order.
        chooseSeveral(media, all);
        assertEquals(activity.getString(R.string.com_kbm_gallery_selection_limit_reached_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(media.subList(0, 21), uris(activity.selectedGalleryObjects));
    }

    @Test
    public void aFileTypeTheWidgetDoesNotSupportIsRefused() throws Exception {
        // After demo-widget's configuration is saved, the mkv video is refused with a toast, stays
        // in the gallery and leaves nothing selected. The jpg is accepted.
        LannoDexManager.setWidgetId(context, "demo-widget");
        LannoDexManager.saveConfig(context, into());
        settle();
        assertEquals(true, result.get());
        open();
        // clip.mkv has the later date, so it is tile 0 and photo.jpg is tile 1.
        pick(Media.add("clip.mkv", 2000), Media.add("photo.jpg", 1000));
        tapTile(R.id.image_grid, 0);
        assertEquals(activity.getString(R.string.com_kbm_attachment_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof GalleryFragment);
        assertTrue(activity.selectedGalleryObjects.isEmpty());
        tapTile(R.id.image_grid, 1);
        assertTrue("a supported one opens the preview", shown() instanceof PreviewPhotoOrVideoFragment);
    }

    @Test
    public void backFromThePreviewReturnsToTheCameraWithNothingChosenAndBackThereCloses() throws Exception {
        // Backing out of a multi-pick preview clears the choice and returns to the camera.
        chooseSeveral(Arrays.asList(Media.add("a.jpg", 2), Media.add("b.jpg", 1)), 0, 1);
        activity.onBackPressed();
        idle();
        assertTrue(shown() instanceof CameraFragment);
        assertTrue(activity.selectedGalleryObjects.isEmpty());

        // A parked capture's preview has its own back button, which returns to the camera without
        // closing. Only back on the camera screen finishes the activity.
        parkCapture("JPEG_2_.jpeg", "image/jpeg");
        assertTrue(shown() instanceof PreviewPhotoOrVideoFragment);
        click(R.id.back_button);
        assertTrue(shown() instanceof CameraFragment);
        assertTrue(activity.selectedGalleryObjects.isEmpty());
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCameraShowsTheErrorMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        // The activity asked for both permissions on start. Answering both as denied must show the
        // snackbar message.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.com_kbm_audio_or_camera_permission_not_granted), message.getText().toString());
    }
}
