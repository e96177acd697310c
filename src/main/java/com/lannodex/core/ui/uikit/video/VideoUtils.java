/*
 * Extracts YouTube and Vimeo video ids from links with regular expressions and builds the HTML
 * that plays such an id in a web view. The id getters return null when nothing matches. The nested
 * generators take an id and wrap it in an iframe: YouTube through a page template with a
 * placeholder, and Vimeo through a single player iframe. The class keeps no state, and each call
 * compiles its pattern anew.
 */
package com.lannodex.core.ui.uikit.video;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoUtils {

    public static final String YOUTUBE_ID_REG_EXP = "((http)(s)?://)?(?:m.)?(?:www\\.)?youtu(?:\\.be/|(?:be-nocookie|be)\\.com/(?:watch|[\\w]+\\?(?:feature=[\\w]+.[\\w]+\\&)?v=|v/|e/|embed/|live/|shorts/|user/(?:[\\w#]+/)+))([^&#?.\\s\\n]+)";
    public static final int YOUTUBE_URL_GROUP_INDEX = 4;

    public static final String VIMEO_ID_REG_EXP = "((http)(s)?[:][/]{2})?(www[.])?vimeo.*\\/((\\d+)|(\\w+.*))";
    public static final int VIMEO_URL_GROUP_INDEX = 6;

    /**
     * find() lets the link sit inside longer text; the result is null when no match occurs
     * anywhere in the string.
     */
    public static String getYoutubeVideoIdFromUrl(String url) {
        String videoID = null;
        Pattern pattern = Pattern.compile(YOUTUBE_ID_REG_EXP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            if (matcher.groupCount() >= YOUTUBE_URL_GROUP_INDEX) {
                videoID = matcher.group(YOUTUBE_URL_GROUP_INDEX);
            }
        }
        return videoID;
    }

    public static String getVimeoVideoIdFromUrl(String url) {
        String videoID = null;
        Pattern pattern = Pattern.compile(VIMEO_ID_REG_EXP, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            if (matcher.groupCount() >= VIMEO_URL_GROUP_INDEX) {
                videoID = matcher.group(VIMEO_URL_GROUP_INDEX);
            }
        }
        return videoID;
    }

    public static class YoutubeVideoWebPageGenerator {

        private static final String YOUTUBE_ID_PLACEHOLDER = "<YOUTUBE_ID_PLACEHOLDER>";

        private static final String DOC_TYPE = "<!DOCTYPE html>";

        private static final String HTML = "<html>";
        private static final String HTML_BODY = "<body>";

        private static final String YOUTUBE_STYLE_INSIDE_HEAD = "<head> " +
                "<style> " +
                "body { " +
                "background-color: black; " +
                "} " +
                "div { " +
                "width: 98vw; " +
                "height: 99vh; " +
                "} " +
                "<!-- Using 98vw and 99vh instead of 100 because the view overflows in the end and bottom otherwise. --> " +
                "</style> " +
                "</head>";

        private static final String YOUTUBE_IFRAME = "<div> " +
                "<iframe id=\"player\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen " +
                "src=\"https://www.youtube.com/embed/" + YOUTUBE_ID_PLACEHOLDER + "?enablejsapi=1&fs=0&rel=0\"></iframe> " +
                "</div>";

        private static final String YOUTUBE_IFRAME_SCRIPT = "<script> " +
                "var tag = document.createElement('script'); " +
                "tag.src = \"https://www.youtube.com/iframe_api\"; " +
                "var firstScriptTag = document.getElementsByTagName('script')[0]; " +
                "firstScriptTag.parentNode.insertBefore(tag, firstScriptTag); " +
                "var player; " +
                "function onYouTubeIframeAPIReady() { " +
                "player = new YT.Player('player', { " +
                "playerVars: { 'playsinline': 1 }, " +
                "events: { " +
                "'onReady': onPlayerReady } " +
                "}); " +
                "} " +
                "function onPlayerReady(event) { " +
                "event.target.playVideo(); " +
                "} " +
                "</script>";

        /**
         * Joins the fixed parts into one page with the id in the iframe src. The script loads the
         * YouTube IFrame API, binds a player to the iframe with id "player" and starts playback
         * when the player reports ready. The API can control this existing iframe because the src
         * carries enablejsapi=1.
         */
        public static String getYoutubeIframePageForVideo(String videoId) {
            String youtubeIframePage = DOC_TYPE +
                    HTML +
                    YOUTUBE_STYLE_INSIDE_HEAD +
                    HTML_BODY +
                    YOUTUBE_IFRAME +
                    YOUTUBE_IFRAME_SCRIPT +
                    "</body></html>";
            // replaceAll reads the placeholder as a regex, which here matches it literally, but it
            // reads '$' and '\' in videoId as replacement syntax.
            return youtubeIframePage.replaceAll(YOUTUBE_ID_PLACEHOLDER, videoId);
        }
    }

    public static class VimeoVideoWebPageGenerator {

        public static String getVimeoBaseURLForVideo(String videoId) {
            return "https://vimeo.com/" + videoId;
        }

        /**
         * Playback autostarts muted, and the iframe fills its container at full width and height.
         */
        public static String getVimeoIframePageForVideo(String videoId){
            StringBuilder vimeoIframePage = new StringBuilder();
            vimeoIframePage.append("<iframe ");
                vimeoIframePage.append("src=\"https://player.vimeo.com/video/");
                vimeoIframePage.append(videoId);
                vimeoIframePage.append("?autoplay=1&muted=1\"");
            vimeoIframePage.append(" width=\"100%\" height=\"100%\" frameborder=\"0\">" +
                    "</iframe>");
            return vimeoIframePage.toString();
        }
    }
}
