/*
 * A media controller bar for LannoDexFullScreenVideoActivity: play/pause, a seek bar and the
 * position and duration. setAnchorView adds it at the bottom of the anchor; show() keeps it
 * visible for a few seconds and does nothing until a player and an anchor are set.
 */
package com.lannodex.core.ui.uikit.video.widget.media;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannodex.core.ui.R;

import java.util.Locale;

/**
 * A bar of play/pause, seek and time views that stays GONE until show() runs with both a player
 * and an anchor set. Its child views exist only after setAnchorView inflates them, so the order of
 * setMediaPlayer and setAnchorView decides when it first appears: setAnchorView ends with show(),
 * while setMediaPlayer only refreshes.
 */
public class LannoDexVideoController extends FrameLayout {

    /**
     * Each show() call restarts this hide delay, so any tap or seek keeps the bar up for another 3
     * s from that moment.
     */
    private static final int SHOW_TIMEOUT_MS = 3000;
    /**
     * The seek bar runs from 0 to 1000 whatever the video length, and positions are scaled to it:
     * with a 90,000 ms video, progress 250 stands for 22,500 ms.
     */
    private static final int SEEK_MAX = 1000;

    private LannoDexMediaPlayerControl player;
    private ViewGroup anchor;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    /**
     * A single fixed Runnable instance, so that removeCallbacks can find and cancel a pending
     * hide.
     */
    private final Runnable hideRunnable = this::hide;
    /**
     * Refreshes the views every 500 ms and posts itself again only while the bar is VISIBLE. After
     * hide() sets GONE, the loop stops at its next run, and hide() also removes any pending run.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs before the visibility check, so the views are refreshed once more even when
            // this turn is the last.
            updateProgress();
            if (getVisibility() == VISIBLE) postDelayed(this, 500);
        }
    };

    /**
     * Starts hidden with no children. Until setAnchorView inflates the layout, seekBar is null and
     * updateProgress returns early.
     */
    public LannoDexVideoController(Context context) {
        super(context);
        setVisibility(GONE);
    }

    /**
     * Refreshes right away but does not show the bar. Before an anchor is set, the refresh does
     * nothing because the views are not inflated yet.
     */
    public void setMediaPlayer(LannoDexMediaPlayerControl player) {
        this.player = player;
        updateProgress();
    }

    public void setAnchorView(ViewGroup view) {
        // Detaches from the previous anchor first. ViewGroup.addView throws IllegalStateException
        // for a child that still has a parent, so a second call would fail without this step.
        if (anchor != null) anchor.removeView(this);
        anchor = view;
        // Clears the old inflated children so that repeated calls do not stack a second copy of
        // the layout; findViewById would otherwise return the views of the first copy.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.kbm_video_controller, this, true);
        playPauseButton = findViewById(R.id.video_play_pause);
        seekBar = findViewById(R.id.video_seekbar);
        currentTime = findViewById(R.id.video_time_current);
        totalTime = findViewById(R.id.video_time_total);
        seekBar.setMax(SEEK_MAX);
        // When the player is playing but cannot pause, a tap changes nothing except restarting the
        // hide timer. The icon switches on the next progress refresh, not here.
        playPauseButton.setOnClickListener(v -> {
            if (player == null) return;
            if (player.isPlaying()) {
                if (player.canPause()) player.pause();
            } else {
                player.start();
            }
            show();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek. updateProgress sets the progress with fromUser
                // false, so its refreshes never turn back into seekTo calls.
                if (!fromUser || player == null) return;
                // Multiplies as long because duration × 1000 passes Integer.MAX_VALUE
                // (2,147,483,647) for any video longer than about 35 minutes. Example: 3,600,000
                // ms at progress 500 gives 1,800,000 ms.
                int target = (int) ((long) player.getDuration() * progress / SEEK_MAX);
                int position = player.getCurrentPosition();
                // Seeks only in a direction the player allows. A target equal to the current
                // position causes no seek.
                if ((target < position && player.canSeekBackward()) || (target > position && player.canSeekForward())) {
                    player.seekTo(target);
                }
                show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Cancels the pending hide at the start of a drag so the bar does not vanish under
                // the finger. onStopTrackingTouch arms the hide again.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        // Full width and wrapped height, with Gravity.BOTTOM. The gravity is honoured when the
        // anchor is a FrameLayout.
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        show();
    }

    /**
     * Does nothing without both a player and an anchor. Removing callbacks before each post keeps
     * a single progress loop and a single hide timer, however often show() is called.
     */
    public void show() {
        if (player == null || anchor == null) return;
        setVisibility(VISIBLE);
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT_MS);
    }

    /**
     * Can be called without a player; it only hides the bar and stops the progress loop.
     */
    public void hide() {
        setVisibility(GONE);
        removeCallbacks(progressRunnable);
    }

    private void updateProgress() {
        // seekBar is null until setAnchorView, and player is null until setMediaPlayer; either
        // case skips the refresh.
        if (player == null || seekBar == null) return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // A duration of 0 or less, meaning unknown, leaves the progress where it was, which also
        // avoids dividing by zero. Example: 45,000 ms of 90,000 ms gives 500.
        if (duration > 0) seekBar.setProgress((int) ((long) position * SEEK_MAX / duration));
        // Scales the buffer percentage to the 0–1000 range: 40 % becomes 400.
        seekBar.setSecondaryProgress(player.getBufferPercentage() * SEEK_MAX / 100);
        currentTime.setText(formatTime(position));
        totalTime.setText(formatTime(duration));
        boolean playing = player.isPlaying();
        // The icon and the spoken description both follow isPlaying at every refresh, so they stay
        // correct after changes made outside the bar.
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(getContext().getString(playing ? R.string.com_kbm_video_pause : R.string.com_kbm_video_play));
    }

    /**
     * Negative values are clamped to 0. Below one hour the format is "mm:ss", so 65,000 ms becomes
     * "01:05". From one hour it is "h:mm:ss", so 3,725,000 ms is 3725 s and becomes "1:02:05".
     */
    private static String formatTime(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes both callbacks so that nothing posted earlier runs against a detached view.
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * The player the controller drives.
     */
    public interface LannoDexMediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
