/*
 * Shows a Vimeo video full screen in a web-view player, taking the id from an intent extra. A
 * missing or empty id shows an error toast and closes the activity. When there are no extras at
 * all, nothing plays and the activity stays open.
 */
package com.lannodex.core.ui.uikit.video.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uikit.video.widget.media.WebViewVideoPlayer;

public class LannoDexFullScreenVimeoPlayerActivity extends Activity {

    public static final String VIMEO_VIDEO_ID_EXTRA = "VIMEO_VIDEO_ID_EXTRA";

    private WebViewVideoPlayer webViewVideoPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kbm_webview_player_fullscreen_layout);
        webViewVideoPlayer = findViewById(R.id.webview_video_player);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String vimeoVideoId = extras.getString(VIMEO_VIDEO_ID_EXTRA);
            if (TextUtils.isEmpty(vimeoVideoId)) {
                Toast.makeText(this, getResources().getString(R.string.com_kbm_opening_webview_video_in_app_error), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Playback goes to the WebViewVideoPlayer found in the layout, so the layout must
                // contain that view.
                webViewVideoPlayer.playVimeo(vimeoVideoId);
            }
        }
    }
}
