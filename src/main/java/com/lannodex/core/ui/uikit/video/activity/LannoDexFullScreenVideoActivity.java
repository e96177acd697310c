/*
 * Plays a video from a URL or a content Uri full screen on a SurfaceView with MediaPlayer and
 * shows a spinner while it buffers. onCreate sets the data source and registers this activity as
 * the surface callback and the prepared listener. surfaceCreated attaches the surface and starts
 * asynchronous preparation once. onPrepared then hands this activity to the controller as its
 * playback control and starts playback. The control methods delegate to the shared player, which
 * onDestroy releases.
 */
package com.lannodex.core.ui.uikit.video.activity;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uikit.video.widget.media.LannoDexVideoController;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.google.android.material.color.MaterialColors;

import java.io.IOException;

public class LannoDexFullScreenVideoActivity extends AppCompatActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, LannoDexVideoController.LannoDexMediaPlayerControl {

    /**
     * If both extras are present, VIDEO_URL wins over VIDEO_URI.
     */
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String VIDEO_URI = "VIDEO_URI";

    private MediaPlayer player;
    private LannoDexVideoController controller;
    /**
     * Becomes true once prepareAsync has been issued and is never reset for this activity
     * instance.
     */
    private boolean prepareRequested;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch shows the playback controls, and the event still goes on to the default
        // handling.
        controller.show();
        return super.onTouchEvent( event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.kbm_video_activity);
        player = new MediaPlayer();
        controller = new LannoDexVideoController(this);
        ProgressBar bufferingIndicator = findViewById(R.id.video_buffering);
        SurfaceView videoSurface = findViewById(R.id.videoSurface);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        String url = getIntent().getExtras().getString(VIDEO_URL);
        Uri videoUri = (Uri) getIntent().getExtras().get(VIDEO_URI);
        // Buffering start shows the spinner; buffering end and the first rendered frame hide it.
        // Returning false reports the info as not handled.
        player.setOnInfoListener((mp, what, extra) -> {
            if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                bufferingIndicator.setVisibility(View.GONE);
            }
            if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingIndicator.setVisibility(View.VISIBLE);
            }
            if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                bufferingIndicator.setVisibility(View.GONE);
            }
            return false;
        });
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (url != null) {
                    player.setDataSource(this, Uri.parse(url));
                } else {
                    player.setDataSource(this, videoUri);
                }
                // Preparation starts later, in surfaceCreated, once there is a surface to draw on.
                player.setOnPreparedListener(this);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getResources().getString(R.string.com_kbm_opening_webview_video_in_app_error), Toast.LENGTH_SHORT).show();
                // finish() only schedules closing, so the rest of onCreate, including the brand
                // color and back handling, still runs.
                finish();
            }
        applyBrandColor();

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                LannoDexFullScreenVideoActivity.this.finish();
            }
        });
    }

    private
    void applyBrandColor() {
        // An empty stored color falls back to the theme's primary-dark attribute and then to a
        // color resource. A nonempty one goes through Color.parseColor, which throws on text it
        // cannot parse.
        String themeColor = WidgetLocalRepository.getInstance(this).getBrandColor();
        int primaryColorDark = TextUtils.isEmpty(themeColor) ? MaterialColors.getColor(this, R.attr.themeColorPrimaryDark, ContextCompat.getColor(this, R.color.brand_messenger_theme_color_primary_dark)) : Color.parseColor(themeColor);
        getWindow().setStatusBarColor(primaryColorDark);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            // Luminance above 0.5 requests dark status bar icons. White (#FFFFFF, luminance 1.0)
            // sets the light-status-bar flag, while black (0.0) resets the flags to visible.
            double luminance = ColorUtils.calculateLuminance(primaryColorDark);
            if (luminance > 0.5) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            else decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
            // The controller is wired only after preparation, so its duration and position queries
            // reach a prepared player.
            controller.setMediaPlayer(this);
            FrameLayout videoSurfaceContainer = findViewById(R.id.videoSurfaceContainer);
            controller.setAnchorView(videoSurfaceContainer);
            player.start();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
            // Each newly created surface replaces the previous one as the player's display.
            player.setDisplay(surfaceHolder);
            // A surface created again, after the user comes back, keeps the player prepared.
            if (!prepareRequested) {
                prepareRequested = true;
                player.prepareAsync();
            }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release the player must not be used, so the control methods below are only valid
        // before this.
        player.release();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    /**
     * Left empty, because isFullScreen always reports true for this activity.
     */
    @Override
    public void toggleFullScreen() {

    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Buffering is always reported as 0 percent, and getAudioSessionId below also returns 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    public int getAudioSessionId() {
        return 0;
    }
}
