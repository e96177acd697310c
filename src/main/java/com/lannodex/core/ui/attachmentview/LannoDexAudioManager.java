/*
 * Plays audio messages, one MediaPlayer per message key. play toggles the message's player between
 * playing and paused, pauses any other playing message, and refreshes the rows' icons; a player
 * that completes is released, so its row's seek bar returns to the start.
 */
package com.lannodex.core.ui.attachmentview;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.core.ui.uikit.messagelist.AudioViewHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps one prepared MediaPlayer per message key and the row last seen for that key, so a
 * completion or another message starting can refresh the right row's icons.
 */
public class LannoDexAudioManager {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    private static final String TAG = "LannoDexAudioManager";

    private static LannoDexAudioManager instance;
    private final Context context;
    /**
     * Only successfully prepared players are stored; a missing key means stopped, and the
     * completion listener removes the entry again.
     */
    private final Map<String, MediaPlayer> players = new HashMap<>();
    /**
     * The row that last called play for a key; a later play for the same key replaces it, and
     * completion removes it.
     */
    private final Map<String, AudioViewHolder> holders = new HashMap<>();

    private LannoDexAudioManager(Context context) {
        // Holds the application context when there is one, so the long-lived singleton keeps no
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized LannoDexAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new LannoDexAudioManager(context);
        }
        return instance;
    }

    public int getAudioState(String key) {
        MediaPlayer player = players.get(key);
        if (player == null) {
            return STATE_STOPPED;
        }
        // A stored player that is not playing is reported as paused, not stopped.
        return player.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
    }

    public MediaPlayer getMediaPlayer(String key) {
        return players.get(key);
    }

    public void play(Uri uri, AudioViewHolder holder) {
        String key = holder.message.getKeyString();
        holders.put(key, holder);
        MediaPlayer player = players.get(key);
        // A second tap on a row with a player toggles it; resuming pauses every other playing
        // message first, so only one plays at a time.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                pauseOthers(key);
                player.start();
            }
            return;
        }
        // Without a uri, the message's first local file path is played.
        if (uri == null && holder.message.getFilePaths() != null) {
            uri = Uri.fromFile(new File(holder.message.getFilePaths().get(0)));
        }
        if (uri == null) {
            return;
        }
        pauseOthers(key);
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            // prepare() is synchronous and blocks the calling thread until the source is ready; on
            // failure the player is released and never stored, so the state stays STATE_STOPPED.
            player.prepare();
        } catch (Exception e) {
            Utils.printLog(context, TAG, "Cannot play " + uri + ": " + e.getMessage());
            player.release();
            return;
        }
        players.put(key, player);
        // On completion the player is dropped and released, so getAudioState returns STATE_STOPPED
        // and the next play builds a fresh player from the start.
        player.setOnCompletionListener(mp -> {
            players.remove(key);
            mp.release();
            AudioViewHolder row = holders.remove(key);
            if (row != null) {
                row.setAudioIcons();
                row.audioSeekbar.setProgress(0);
            }
        });
        player.start();
    }

    private void pauseOthers(String key) {
        // Only other players that are playing are paused, and their rows redrawn when one is
        // registered.
        for (Map.Entry<String, MediaPlayer> entry : players.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().isPlaying()) {
                entry.getValue().pause();
                AudioViewHolder row = holders.get(entry.getKey());
                if (row != null) {
                    row.setAudioIcons();
                }
            }
        }
    }

    /**
     * Shows the audio's length as mm:ss, from its player when one exists, else from the file.
     */
    public void updateAudioDuration(TextView durationView, String filePath, String key) {
        long durationMs = 0;
        MediaPlayer player = players.get(key);
        if (player != null) {
            // MediaPlayer reports the duration in milliseconds.
            durationMs = player.getDuration();
        } else if (filePath != null && new File(filePath).exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata value is a millisecond string; a missing value gives 0, shown as
                // 00:00.
                durationMs = duration != null ? Long.parseLong(duration) : 0;
            } catch (Exception e) {
                Utils.printLog(context, TAG, "No duration for " + filePath);
            } finally {
                try {
                    // A failing release is ignored so it cannot hide the duration already read.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // Example: 125400 ms gives 125 s, shown as "02:05"; from 100 minutes up the minutes take
        // more digits, e.g. 6000 s gives "100:00".
        long seconds = durationMs / 1000;
        durationView.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
