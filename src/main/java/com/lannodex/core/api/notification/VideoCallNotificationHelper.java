/*
 * Call rows: a call message's metadata "MSG_TYPE" (CALL_DIALED, CALL_ANSWERED, CALL_REJECTED,
 * CALL_MISSED, CALL_END), "CALL_DURATION" (ms) and "CALL_AUDIO_ONLY" ("true" for a voice call).
 */
package com.lannodex.core.api.notification;

import com.lannodex.core.api.conversation.Message;

import java.util.Map;

public class VideoCallNotificationHelper {

    private static final String MSG_TYPE = "MSG_TYPE", CALL_AUDIO_ONLY = "CALL_AUDIO_ONLY";

    /** The call's state in words. */
    public static String getStatus(Map<String, String> metadata) {
        String type = metadata.get(MSG_TYPE);
        if (type == null) return "";
        switch (type) {
            case "CALL_DIALED": return "Calling";
            case "CALL_ANSWERED": return "Call answered";
            case "CALL_REJECTED": return "Call rejected";
            case "CALL_MISSED": return "Missed call";
            case "CALL_END": return "Call ended";
            default: return type;
        }
    }

    public static boolean isMissedCall(Message message) {
        return "CALL_MISSED".equals(message.getMetaDataValueForKey(MSG_TYPE));
    }

    public static boolean isAudioCall(Message message) {
        return "true".equals(message.getMetaDataValueForKey(CALL_AUDIO_ONLY));
    }
}
