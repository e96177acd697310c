/*
 * Payload of a system message, read with Gson from the message's "payload" metadata: the text and
 * its kind, which picks the tint and the spoken label. A payload without a kind is a plain MESSAGE.
 */
package com.lannodex.core.ui.conversation.adapter;

public class SystemMessagePayloadObject {
    String text;
    SystemMessageType type;

    public String getText() {
        return text;
    }

    public SystemMessageType getType() {
        return type != null ? type : SystemMessageType.MESSAGE;
    }

    public enum SystemMessageType {
        NOTIFICATION_DANGER,
        NOTIFICATION_INFO,
        NOTIFICATION_WARNING,
        NOTIFICATION_SUCCESS,
        MESSAGE
    }
}
