/*
 * Mentions in a message's text: the metadata "mentions" maps user ids to display names (a JSON
 * object), and "@<userId>" in the text shows as "@<display name>".
 */
package com.lannodex.core.api.mention;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.google.gson.reflect.TypeToken;
import com.lannodex.commons.json.GsonUtils;

import java.util.Map;

public class MentionHelper {

    /** The text with its mentions shown by name, in the given colour when colorize is set. */
    public static Spannable getMessageSpannableStringForMentionsDisplay(Context context, String text, Map<String, String> metadata,
                                                                        boolean colorize, int color) {
        SpannableStringBuilder shown = new SpannableStringBuilder(text != null ? text : "");
        Map<String, String> mentions = metadata == null ? null : (Map<String, String>) GsonUtils.getObjectFromJson(
                metadata.get("mentions"), new TypeToken<Map<String, String>>() {
                }.getType());
        if (mentions == null) return shown;
        for (Map.Entry<String, String> mention : mentions.entrySet()) {
            String marker = "@" + mention.getKey(), name = "@" + mention.getValue();
            int start = shown.toString().indexOf(marker);
            while (start >= 0) {
                int end = start + marker.length();
                if (end < shown.length() && Character.isLetterOrDigit(shown.charAt(end))) {
                    start = shown.toString().indexOf(marker, start + 1); // part of a longer id
                    continue;
                }
                shown.replace(start, end, name);
                if (colorize) {
                    shown.setSpan(new ForegroundColorSpan(color), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = shown.toString().indexOf(marker, start + name.length());
            }
        }
        return shown;
    }
}
