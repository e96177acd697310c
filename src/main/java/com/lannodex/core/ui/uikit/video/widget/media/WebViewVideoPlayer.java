/*
 * A WebView that plays a YouTube or Vimeo video from the embed pages VideoUtils builds, with
 * JavaScript on and playback allowed to start without a tap.
 */
package com.lannodex.core.ui.uikit.video.widget.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lannodex.core.ui.uikit.video.VideoUtils;

public class WebViewVideoPlayer extends WebView {

    public WebViewVideoPlayer(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page's video needs a chrome client to play.
        setWebChromeClient(new WebChromeClient());
    }

    public void playYoutube(String videoId) {
        loadDataWithBaseURL("https://www.youtube.com",
                VideoUtils.YoutubeVideoWebPageGenerator.getYoutubeIframePageForVideo(videoId), "text/html", "utf-8", null);
    }

    public void playVimeo(String videoId) {
        loadDataWithBaseURL(VideoUtils.VimeoVideoWebPageGenerator.getVimeoBaseURLForVideo(videoId),
                VideoUtils.VimeoVideoWebPageGenerator.getVimeoIframePageForVideo(videoId), "text/html", "utf-8", null);
    }
}
