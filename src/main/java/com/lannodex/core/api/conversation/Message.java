/*
 * A chat message: the server's JSON, the row the kit keeps in SQLite (as the same JSON) and what
 * the conversation screen shows. Type tells received (inbox) from sent (outbox) messages; the
 * content type tells text, attachments, locations, contacts, calls and custom rows apart. The
 * screen's own rows (date headers, the unread divider) are messages with a temp type and no key.
 */
package com.lannodex.core.api.conversation;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.annotations.SerializedName;
import com.lannodex.commons.commons.core.utils.DateUtils;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.attachment.FileMeta;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Message {

    public static final short TYPE_INBOX = 1, TYPE_OUTBOX = 2;
    /** Temp types of the screen's own rows. */
    public static final short TEMP_DATE = 100, TEMP_UNREAD = 101;

    public enum ContentType {
        DEFAULT((short) 0), ATTACHMENT((short) 1), LOCATION((short) 2), CONTACT_MSG((short) 3),
        AUDIO_MSG((short) 4), VIDEO_MSG((short) 5), CUSTOM((short) 6), CHANNEL_CUSTOM_MESSAGE((short) 7),
        VIDEO_CALL((short) 8);

        private final Short value;

        ContentType(Short value) {
            this.value = value;
        }

        public Short getValue() {
            return value;
        }
    }

    /** The local row id. */
    private Long messageId;
    @SerializedName("key")
    private String keyString;
    private Integer groupId;
    private String clientGroupId;
    private short type;
    private short contentType;
    private String message;
    private Long createdAtTime;
    private Long updatedAtTime;
    private boolean read;
    private boolean sentToServer;
    private Long deliveredAtTime;
    private Long readAtTime;
    private Long scheduledAt;
    private boolean canceled;
    private String authorName;
    private String authorAvatarUrl;
    private String contactIds;
    private Map<String, String> metadata;
    private FileMeta fileMeta;
    private List<String> filePaths;
    private Short tempDateType;
    private transient boolean attDownloadInProgress;

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public String getClientGroupId() {
        return clientGroupId;
    }

    public void setClientGroupId(String clientGroupId) {
        this.clientGroupId = clientGroupId;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
    }

    public boolean isTypeInbox() {
        return type == TYPE_INBOX;
    }

    public boolean isTypeOutbox() {
        return type == TYPE_OUTBOX;
    }

    public short getContentType() {
        return contentType;
    }

    public void setContentType(short contentType) {
        this.contentType = contentType;
    }

    /** The text; never null, as the screen's search reads every message's text. */
    public String getMessage() {
        return message != null ? message : "";
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getCreatedAtTime() {
        return createdAtTime;
    }

    public void setCreatedAtTime(Long createdAtTime) {
        this.createdAtTime = createdAtTime;
    }

    public Long getUpdatedAtTime() {
        return updatedAtTime;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSentToServer() {
        return sentToServer;
    }

    public void setSentToServer(boolean sentToServer) {
        this.sentToServer = sentToServer;
    }

    public boolean isDelivered() {
        return deliveredAtTime != null;
    }

    public boolean isDeliveredAndRead() {
        return deliveredAtTime != null && readAtTime != null;
    }

    public Long getDeliveredAtTime() {
        return deliveredAtTime;
    }

    public Long getReadAtTime() {
        return readAtTime;
    }

    public Long getScheduledAt() {
        return scheduledAt;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /** The author's name; never null, as messages are grouped by it. */
    public String getAuthorName() {
        return authorName != null ? authorName : "";
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorAvatarUrl() {
        return authorAvatarUrl;
    }

    /** The author's user id, by which AppContactService keeps the author as a contact. */
    public String getContactIds() {
        return contactIds;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getMetaDataValueForKey(String key) {
        return metadata != null ? metadata.get(key) : null;
    }

    public FileMeta getFileMetas() {
        return fileMeta;
    }

    public void setFileMetas(FileMeta fileMeta) {
        this.fileMeta = fileMeta;
    }

    /** Local files of the message, or null when it has none. */
    public List<String> getFilePaths() {
        return filePaths == null || filePaths.isEmpty() ? null : filePaths;
    }

    public void setFilePaths(List<String> filePaths) {
        this.filePaths = filePaths;
    }

    public void setTempDateType(Short tempDateType) {
        this.tempDateType = tempDateType;
    }

    public boolean isTempDateType() {
        return tempDateType != null && tempDateType == TEMP_DATE;
    }

    public boolean isUnreadTempType() {
        return tempDateType != null && tempDateType == TEMP_UNREAD;
    }

    public boolean isAttDownloadInProgress() {
        return attDownloadInProgress;
    }

    public void setAttDownloadInProgress(boolean attDownloadInProgress) {
        this.attDownloadInProgress = attDownloadInProgress;
    }

    public boolean hasAttachment() {
        return fileMeta != null || getFilePaths() != null;
    }

    public boolean isAttachmentDownloaded() {
        return getFilePaths() != null;
    }

    /** A sent file that has not reached the server yet, unless it was canceled. */
    public boolean isAttachmentUploadInProgress() {
        return isTypeOutbox() && getFilePaths() != null && !sentToServer && !canceled;
    }

    /** The attachment's MIME type, from its metadata or else its local file. */
    private String mimeType() {
        if (fileMeta != null && fileMeta.getContentType() != null) return fileMeta.getContentType();
        return getFilePaths() != null ? FileUtils.getMimeType(filePaths.get(0)) : null;
    }

    private boolean isMime(String prefix) {
        String mime = hasAttachment() ? mimeType() : null;
        return mime != null && mime.startsWith(prefix);
    }

    private boolean is(ContentType contentType) {
        return this.contentType == contentType.getValue();
    }

    public boolean isTypeImage() {
        return isMime("image/");
    }

    public boolean isTypeVideo() {
        return is(ContentType.VIDEO_MSG) || isMime("video/");
    }

    public boolean isTypeAudio() {
        return is(ContentType.AUDIO_MSG) || isMime("audio/");
    }

    /** A file that is no image, video, audio, contact or location. */
    public boolean isNormalAttachment() {
        return hasAttachment() && !isTypeImage() && !isTypeVideo() && !isTypeAudio() && !isContactMessage() && !isLocationMessage();
    }

    public boolean isContactMessage() {
        return is(ContentType.CONTACT_MSG);
    }

    public boolean isLocationMessage() {
        return is(ContentType.LOCATION);
    }

    public boolean isTypeLocation() {
        return isLocationMessage();
    }

    public boolean isCustom() {
        return is(ContentType.CUSTOM);
    }

    public boolean isChannelCustomMessage() {
        return is(ContentType.CHANNEL_CUSTOM_MESSAGE);
    }

    public boolean isVideoCallMessage() {
        return is(ContentType.VIDEO_CALL);
    }

    public boolean isCall() {
        return isVideoCallMessage();
    }

    /** A row with nothing to show: no key, text, file or metadata. */
    public boolean isDummyEmptyMessage() {
        return keyString == null && TextUtils.isEmpty(message) && !hasAttachment() && (metadata == null || metadata.isEmpty()) && tempDateType == null;
    }

    /** Metadata "contentType" 300 marks a rich message; its "templateId" names the template. */
    public boolean isRichMessage() {
        return "300".equals(getMetaDataValueForKey("contentType"));
    }

    /** The rich template 13. */
    public boolean isSystemMessage() {
        return isRichMessage() && "13".equals(getMetaDataValueForKey("templateId"));
    }

    /** The metadata "citations": JSON of a CitationsObject. */
    public CitationsObject getCitation() {
        return (CitationsObject) GsonUtils.getObjectFromJson(getMetaDataValueForKey("citations"), CitationsObject.class);
    }

    public boolean hasCitations() {
        CitationsObject citations = getCitation();
        return citations != null && citations.getCitations() != null && !citations.getCitations().isEmpty();
    }

    public boolean isTypeEmail() {
        return message != null && Patterns.EMAIL_ADDRESS.matcher(message).find();
    }

    /** The text holds a web address (one that isn't part of an email address). */
    public boolean isTypeUrl() {
        return message != null && Patterns.WEB_URL.matcher(Patterns.EMAIL_ADDRESS.matcher(message).replaceAll(" ")).find();
    }

    public boolean isTypeLink() {
        return isTypeUrl() || isTypeEmail();
    }

    /** Takes the server's state of this message: key, times, conversation, author, read and delivery. */
    void takeServerState(Message server) {
        keyString = server.keyString;
        createdAtTime = server.createdAtTime;
        updatedAtTime = server.updatedAtTime;
        groupId = server.groupId;
        clientGroupId = server.clientGroupId;
        authorName = server.authorName;
        contactIds = server.contactIds;
        read |= server.read;
        deliveredAtTime = server.deliveredAtTime;
        readAtTime = server.readAtTime;
        sentToServer = true;
    }

    /** Date headers are equal on the same day; other messages by key, else by row id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        Message other = (Message) o;
        if (isTempDateType() || other.isTempDateType()) {
            return isTempDateType() && other.isTempDateType() && DateUtils.areSameDays(createdAtTime, other.createdAtTime);
        }
        if (keyString != null || other.keyString != null) return Objects.equals(keyString, other.keyString);
        return messageId != null && messageId.equals(other.messageId);
    }

    @Override
    public int hashCode() {
        if (isTempDateType() && createdAtTime != null) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(createdAtTime);
            return day.get(Calendar.YEAR) * 400 + day.get(Calendar.DAY_OF_YEAR);
        }
        if (keyString != null) return keyString.hashCode();
        return messageId != null ? messageId.hashCode() : System.identityHashCode(this);
    }
}
