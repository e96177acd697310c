package com.lannodex.core.ui.uikit.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VideoUtilsTest {

    @Test
    public void youtubeIdIsParsedFromEachUrlForm() {
        assertEquals("dQw4w9WgXcQ", VideoUtils.getYoutubeVideoIdFromUrl("https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", VideoUtils.getYoutubeVideoIdFromUrl("https://youtu.be/dQw4w9WgXcQ?t=3"));
        assertEquals("dQw4w9WgXcQ", VideoUtils.getYoutubeVideoIdFromUrl("youtube.com/shorts/dQw4w9WgXcQ"));
        assertNull(VideoUtils.getYoutubeVideoIdFromUrl("https://example.com/watch?v=dQw4w9WgXcQ"));
    }

    @Test
    public void vimeoIdIsTheNumericPathOnly() {
        assertEquals("76979871", VideoUtils.getVimeoVideoIdFromUrl("https://vimeo.com/76979871"));
        assertNull(VideoUtils.getVimeoVideoIdFromUrl("https://vimeo.com/channels"));
        assertNull(VideoUtils.getVimeoVideoIdFromUrl("https://example.com/76979871"));
    }
}
