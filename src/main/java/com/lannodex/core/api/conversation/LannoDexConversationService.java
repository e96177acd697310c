/*
 * Messages between the device and the server: the sync (GET /v1/messages?since=), sending
 * (POST /v1/messages, after uploading the file), read state and the agent's typing state.
 */
package com.lannodex.core.api.conversation;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lannodex.commons.KBMLog;
import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.LannoDex;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.contact.AppContactService;
import com.lannodex.core.listeners.KBMCallbackTask;
import com.lannodex.core.listeners.KBMGenericCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LannoDexConversationService {

    private static final String TAG = "LannoDexConversationService";
    /** KBMPrefSettings key of the last change time the sync has seen. */
    public static final String LAST_SYNC_TIME = "kbm_last_message_sync_time";
    private static final Object SYNC_LOCK = new Object();
    private static final Type MESSAGE_LIST = new TypeToken<List<Message>>() {
    }.getType();

    private final Context context;
    private final MessageDatabaseService messageDatabaseService;

    public LannoDexConversationService(Context context) {
        this.context = LannoDexService.getContext(context);
        messageDatabaseService = new MessageDatabaseService(this.context);
    }

    /**
     * Blocks: syncs with the server (a failure is logged), then returns the stored messages of the
     * conversation named by clientGroupId or else groupId (all when both are null) created between
     * startTime and endTime (either may be null), oldest first. markRead marks that conversation's
     * received messages read, here and on the server.
     */
    public List<Message> getMessagesSynced(String clientGroupId, Integer groupId, Long startTime, Long endTime, Boolean markRead) {
        try {
            syncMessages();
        } catch (IOException e) {
            KBMLog.e(TAG, "getMessagesSynced", String.valueOf(e));
        }
        if (Boolean.TRUE.equals(markRead) && clientGroupId != null) {
            markConversationRead(clientGroupId);
        }
        return messageDatabaseService.getMessages(clientGroupId, groupId, startTime, endTime);
    }

    /**
     * Blocks: stores the messages created or changed on the server since the last sync, each key
     * once, and tells LannoDex.conversationDelegate of each new received one. Returns those.
     */
    public List<Message> syncMessages() throws IOException {
        List<Message> received = new ArrayList<>();
        synchronized (SYNC_LOCK) {
            KBMPrefSettings settings = KBMPrefSettings.getInstance(context);
            String since = settings.getString(LAST_SYNC_TIME);
            long last = since != null ? Long.parseLong(since) : 0;
            List<Message> messages = (List<Message>) GsonUtils.getObjectFromJson(
                    new HttpRequestUtils(context).get("/v1/messages?since=" + last), MESSAGE_LIST);
            if (messages == null) throw new IOException("Unreadable messages from the server");
            AppContactService contactService = new AppContactService(context);
            for (Message message : messages) {
                Message stored = messageDatabaseService.getMessage(message.getKeyString());
                if (stored == null) {
                    message.setSentToServer(true);
                    messageDatabaseService.createMessage(message);
                    if (message.isTypeInbox()) received.add(message);
                } else {
                    stored.takeServerState(message);
                    messageDatabaseService.updateMessage(stored);
                }
                if (message.isTypeInbox()) contactService.saveAuthor(message);
                if (message.getUpdatedAtTime() != null) last = Math.max(last, message.getUpdatedAtTime());
            }
            settings.putString(LAST_SYNC_TIME, String.valueOf(last));
        }
        KBMConversationDelegate delegate = LannoDex.conversationDelegate;
        if (delegate != null) {
            for (Message message : received) delegate.onMessageReceived(message);
        }
        return received;
    }

    /**
     * Stores the message as pending in its conversation (a new one gets a key and the time), then
     * in the background uploads its file when it has one, posts it, and marks it sent with the
     * server's key and time. A failed or canceled file message is marked canceled. The callback
     * (may be null) hears the outcome on the main thread.
     */
    public void sendMessage(final Message message, final KBMGenericCallback<Message, Exception> callback) {
        message.setType(Message.TYPE_OUTBOX);
        message.setSentToServer(false);
        message.setAuthorName(LannoDexUserPreference.getInstance(context).getDisplayName());
        if (message.getKeyString() == null) message.setKeyString(UUID.randomUUID().toString());
        if (message.getCreatedAtTime() == null) message.setCreatedAtTime(System.currentTimeMillis());
        if (message.getMessageId() == null) messageDatabaseService.createMessage(message);
        else messageDatabaseService.updateMessage(message);
        KBMTask.execute(new KBMCallbackTask<Message>(callback) {
            @Override
            protected Message call() throws Exception {
                try {
                    if (message.getFilePaths() != null && message.getFileMetas() == null) {
                        message.setFileMetas(new FileClientService(context).uploadFile(message.getFilePaths().get(0)));
                        messageDatabaseService.updateMessage(message);
                    }
                    if (message.isCanceled()) throw new IOException("Canceled");
                    Map<String, Object> body = new HashMap<>();
                    body.put("key", message.getKeyString());
                    body.put("clientGroupId", message.getClientGroupId());
                    body.put("message", message.getMessage().isEmpty() ? null : message.getMessage());
                    body.put("contentType", message.getContentType());
                    body.put("metadata", message.getMetadata());
                    body.put("fileMeta", message.getFileMetas());
                    Message answer = (Message) GsonUtils.getObjectFromJson(new HttpRequestUtils(context).postJson("/v1/messages",
                            GsonUtils.getJsonFromObject(body, Map.class)), Message.class);
                    if (answer == null) throw new IOException("Unreadable answer to the message");
                    message.takeServerState(answer);
                    message.setCanceled(false);
                    messageDatabaseService.updateMessage(message);
                    return message;
                } catch (Exception e) {
                    KBMLog.e(TAG, "sendMessage", String.valueOf(e));
                    if (message.hasAttachment()) {
                        message.setCanceled(true);
                        messageDatabaseService.updateCanceledFlag(message.getMessageId(), 1);
                    }
                    throw e;
                }
            }
        });
    }

    /** Blocks: marks the conversation's received messages read here and on the server (a failure there is logged). */
    public void markConversationRead(String clientGroupId) {
        messageDatabaseService.markConversationRead(clientGroupId);
        try {
            JsonObject body = new JsonObject();
            body.addProperty("clientGroupId", clientGroupId);
            new HttpRequestUtils(context).postJson("/v1/messages/read", body.toString());
        } catch (IOException e) {
            KBMLog.e(TAG, "markConversationRead", String.valueOf(e));
        }
    }

    /** Blocks: whether the agent is typing in the conversation. */
    public boolean isAgentTyping(String clientGroupId) throws IOException {
        JsonObject answer = (JsonObject) GsonUtils.getObjectFromJson(new HttpRequestUtils(context)
                .get("/v1/conversations/" + Uri.encode(clientGroupId) + "/typing"), JsonObject.class);
        return answer != null && answer.has("typing") && answer.get("typing").getAsBoolean();
    }
}
