/*
 * Exercises the kit's full-screen video screens under Robolectric: the native player activity with
 * a shadow MediaPlayer, the YouTube and Vimeo web-player activities, their error path, and the
 * conversation adapter's link rows that launch them. play() installs a create listener that stores
 * each new player's shadow in media, so assertions always read the most recently created player.
 * Robolectric never fires surface callbacks by itself, so createSurface() calls them by hand. The
 * idle() helper advances the paused main looper, and every state change that hangs on posted work
 * is asserted only after it.
 */
package com.lannodex.core.ui.uikit.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.adapter.DetailedConversationAdapterV2;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVideoActivity;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVimeoPlayerActivity;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenYoutubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by the create listener in play(); a second play() call replaces it with the new
     * player's shadow.
     */
    private ShadowMediaPlayer media;

    @Test
    public void videoActivityPlaysAndItsControllerDrivesThePlayer() {
        String url = "https://example.test/clip.mp4";
        // Registers a 10000 ms clip with no preparation delay for this URL; the seek check below
        // depends on that duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // As the image/video row starts it.
        ActivityController<LannoDexFullScreenVideoActivity> screen = play(new Intent().putExtra("VIDEO_URL", url));
        Activity activity = screen.get();
        // Already started here because play() created the surface and idled the looper before
        // returning.
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());

        View controller = activity.findViewById(R.id.video_play_pause);
        // After four seconds of looper time with no touch, the controls are expected to have
        // hidden themselves.
        idle(Duration.ofSeconds(4));
        assertFalse(controller.isShown());
        long now = SystemClock.uptimeMillis();
        // Any touch, here at (10, 10), is expected to bring the controls back.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(controller.isShown());

        controller.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        SeekBar seekBar = activity.findViewById(R.id.video_seekbar);
        // Calls the listener directly with fromUser true, as a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle(Duration.ZERO);
        // The test expects progress 500 to land at 5000 ms of the 10000 ms clip; the raw position
        // skips the shadow's state checks, and the player is paused, so no playing time is added.
        assertEquals(5000, media.getCurrentPositionRaw());
        controller.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        // Coming back to the screen creates the surface again and the video goes on; leaving it releases the player.
        createSurface(activity, true);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        screen.pause().stop().destroy();
        // END is MediaPlayer's state after release(), so destroying the activity must release the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, media.getState());

        // The media preview hands a Uri instead.
        Uri picked = Uri.parse("content://media/external/video/media/7");
        // A content Uri needs the context-based DataSource to match what the activity passes to
        // the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, picked), new ShadowMediaPlayer.MediaInfo(3000, 0));
        play(new Intent().putExtra("VIDEO_URI", picked));
        // media now points at the second player, because play() re-registered the create listener.
        assertEquals(picked, media.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
    }

    private ActivityController<LannoDexFullScreenVideoActivity> play(Intent intent) {
        // The listener is static, so it applies to every MediaPlayer created after this call,
        // including the one the activity makes during setup().
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            media = shadow;
            // As a real player, a call in the wrong state throws.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        intent.setClass(context, LannoDexFullScreenVideoActivity.class);
        // setup() drives the activity through create, start, resume and visible before any surface
        // exists.
        ActivityController<LannoDexFullScreenVideoActivity> screen = Robolectric.buildActivity(LannoDexFullScreenVideoActivity.class, intent).setup();
        createSurface(screen.get(), false);
        return screen;
    }

    private static void createSurface(Activity activity, boolean again) {
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        // Robolectric's fake holder only records the callbacks the activity registers; nothing
        // calls them unless the test does.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (again) callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        // Runs the work the callbacks posted, such as the zero-delay preparation, so assertions
        // see the settled state.
        idle(Duration.ZERO);
    }

    @Test
    public void webPlayersLoadTheirPageForTheId() {
        // The web players load inline HTML through loadDataWithBaseURL; the shadow keeps the last
        // such call.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) start(
                LannoDexFullScreenYoutubePlayerActivity.class, LannoDexFullScreenYoutubePlayerActivity.YOUTUBE_VIDEO_ID_EXTRA, "dQw4w9WgXcQ")
                .findViewById(R.id.webview_video_player)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("https://www.youtube.com/embed/dQw4w9WgXcQ?"));
        // Checks that the whole page was delivered and not a fragment.
        assertTrue(page.data.startsWith("<!DOCTYPE html><html>") && page.data.endsWith("</script></body></html>"));

        WebView vimeo = start(LannoDexFullScreenVimeoPlayerActivity.class,
                LannoDexFullScreenVimeoPlayerActivity.VIMEO_VIDEO_ID_EXTRA, "76979871").findViewById(R.id.webview_video_player);
        page = shadowOf(vimeo).getLastLoadDataWithBaseURL();
        assertEquals("https://vimeo.com/76979871", page.baseUrl);
        assertTrue(page.data.contains("https://player.vimeo.com/video/76979871?autoplay=1"));
        // The embedded player needs JavaScript, and autoplay needs playback without a user
        // gesture.
        assertTrue(vimeo.getSettings().getJavaScriptEnabled());
        assertFalse(vimeo.getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void anEmptyIdOrAnUnreachableVideoShowsTheErrorAndFinishes() {
        Activity youtube = start(LannoDexFullScreenYoutubePlayerActivity.class, LannoDexFullScreenYoutubePlayerActivity.YOUTUBE_VIDEO_ID_EXTRA, "");
        Activity vimeo = start(LannoDexFullScreenVimeoPlayerActivity.class, LannoDexFullScreenVimeoPlayerActivity.VIMEO_VIDEO_ID_EXTRA, "");
        String error = context.getString(R.string.com_kbm_opening_webview_video_in_app_error);
        // Each activity with an empty id shows one toast; ShadowToast counts every toast in the
        // test.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(youtube.isFinishing() && vimeo.isFinishing());
        // With an empty id, nothing is loaded into the WebView.
        assertNull(shadowOf((WebView) vimeo.findViewById(R.id.webview_video_player)).getLastLoadDataWithBaseURL());

        String url = "https://example.test/gone.mp4";
        // The shadow throws this IOException when the activity sets this source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        // No surface is created here, so the toast must come during setup itself.
        Activity video = start(LannoDexFullScreenVideoActivity.class, LannoDexFullScreenVideoActivity.VIDEO_URL, url);
        // The third toast of the test, after the two from the web players.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
    }

    @Test
    public void aLinkRowOpensTheMatchingPlayer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Message> messages = new ArrayList<>();
        // A YouTube short link inside other text, a Vimeo link with a numeric id, and a Vimeo link
        // without one.
        String[] links = {"see https://youtu.be/dQw4w9WgXcQ", "https://vimeo.com/76979871", "https://vimeo.com/channels"};
        for (String text : links) {
            Message message = new Message();
            message.setType(Message.TYPE_INBOX);
            message.setCreatedAtTime(System.currentTimeMillis());
            message.setMessage(text);
            messages.add(message);
        }
        // As ConversationActivity makes it.
        DetailedConversationAdapterV2 adapter = new DetailedConversationAdapterV2(activity, messages, null, null, null, null);
        adapter.setKbmCustomizationSettings(new KBMCustomizationSettings());
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        Intent[] started = new Intent[links.length];
        for (int i = 0; i < links.length; i++) {
            // Holders are made and bound by hand with each row's own view type, so no layout pass
            // is needed.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            holder.itemView.findViewById(R.id.link_preview_layout).performClick();
            // getNextStartedActivity removes the intent it returns, so reading right after each
            // click ties each intent to its own row.
            started[i] = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(LannoDexFullScreenYoutubePlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", started[0].getStringExtra(LannoDexFullScreenYoutubePlayerActivity.YOUTUBE_VIDEO_ID_EXTRA));
        assertEquals(LannoDexFullScreenVimeoPlayerActivity.class.getName(), started[1].getComponent().getClassName());
        assertEquals("76979871", started[1].getStringExtra(LannoDexFullScreenVimeoPlayerActivity.VIMEO_VIDEO_ID_EXTRA));
        // A Vimeo URL with no numeric id is not sent to the in-app player and goes to a plain
        // ACTION_VIEW of the link.
        assertEquals(Intent.ACTION_VIEW, started[2].getAction());
        assertEquals("https://vimeo.com/channels", started[2].getDataString());
    }

    private Activity start(Class<? extends Activity> type, String extra, String id) {
        // setup() runs the full start-up lifecycle but creates no surface, so the native player
        // here only reaches the point of setting its source.
        return Robolectric.buildActivity(type, new Intent(context, type).putExtra(extra, id)).setup().get();
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs each task that falls
        // due; Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
