/*
 * The text emoticons that EmoticonUtils.getSmiledText turns into emoji, such as ":)" into a
 * smiling face.
 */
package com.lannodex.commons.emoticon;

import java.util.LinkedHashMap;
import java.util.Map;

public class EmojiconHandler {

    final Map<String, String> emoticons = new LinkedHashMap<>();

    public EmojiconHandler() {
        emoticons.put(":-)", "\uD83D\uDE42");
        emoticons.put(":)", "\uD83D\uDE42");
        emoticons.put(":-(", "\uD83D\uDE41");
        emoticons.put(":(", "\uD83D\uDE41");
        emoticons.put(":-D", "\uD83D\uDE03");
        emoticons.put(":D", "\uD83D\uDE03");
        emoticons.put(";-)", "\uD83D\uDE09");
        emoticons.put(";)", "\uD83D\uDE09");
        emoticons.put(":-P", "\uD83D\uDE1B");
        emoticons.put(":P", "\uD83D\uDE1B");
        emoticons.put(":'(", "\uD83D\uDE22");
        emoticons.put("<3", "\u2764\uFE0F");
    }
}
