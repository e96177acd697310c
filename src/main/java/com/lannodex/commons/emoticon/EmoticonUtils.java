/*
 * Replaces the text emoticons that stand alone as words with their emoji, keeping the text's
 * other spans.
 */
package com.lannodex.commons.emoticon;

import android.content.Context;
import android.text.SpannableStringBuilder;

import java.util.Map;

public class EmoticonUtils {

    public static CharSequence getSmiledText(Context context, CharSequence text, EmojiconHandler handler) {
        if (text == null || handler == null) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int i = 0;
        while (i < builder.length()) {
            boolean replaced = false;
            if (i == 0 || Character.isWhitespace(builder.charAt(i - 1))) {
                for (Map.Entry<String, String> entry : handler.emoticons.entrySet()) {
                    String code = entry.getKey();
                    int end = i + code.length();
                    if (end <= builder.length() && code.contentEquals(builder.subSequence(i, end))
                            && (end == builder.length() || Character.isWhitespace(builder.charAt(end)))) {
                        builder.replace(i, end, entry.getValue());
                        i += entry.getValue().length();
                        replaced = true;
                        break;
                    }
                }
            }
            if (!replaced) {
                i++;
            }
        }
        return builder;
    }
}
