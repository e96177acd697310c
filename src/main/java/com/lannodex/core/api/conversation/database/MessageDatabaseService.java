/*
 * The messages kept on the device: each row holds the message's JSON, with its key, conversation,
 * type, read and canceled state and time as columns for the queries.
 */
package com.lannodex.core.api.conversation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.conversation.LannoDexConversationService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.database.KBMDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabaseService {

    private static final String COLUMNS = "id, is_read, canceled, json";
    private final KBMDatabaseHelper helper;

    public MessageDatabaseService(Context context) {
        helper = KBMDatabaseHelper.getInstance(context);
    }

    /** Forgets the messages, conversations, contacts and the last sync time (logout). */
    public static void clearAllData(Context context) {
        KBMDatabaseHelper.getInstance(context).clearAll();
        KBMPrefSettings.getInstance(context).putString(LannoDexConversationService.LAST_SYNC_TIME, null);
    }

    /** Stores a new message and sets its row id; a key already stored keeps its row, whose id it gets. */
    public synchronized long createMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("key_string", message.getKeyString());
        values.put("is_read", message.isRead() ? 1 : 0);
        values.put("json", "{}");
        long id = helper.getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1) {
            id = getMessage(message.getKeyString()).getMessageId();
        } else {
            message.setMessageId(id);
            updateMessage(message);
        }
        message.setMessageId(id);
        return id;
    }

    /** Writes the message to its row (by row id, else by key); a row once read stays read. */
    public synchronized void updateMessage(Message message) {
        boolean byId = message.getMessageId() != null;
        helper.getWritableDatabase().execSQL("UPDATE message SET key_string = ?, client_group_id = ?, group_id = ?, type = ?,"
                        + " is_read = MAX(is_read, ?), canceled = ?, created_at = ?, json = ? WHERE " + (byId ? "id" : "key_string") + " = ?",
                new Object[]{message.getKeyString(), message.getClientGroupId(), message.getGroupId(), message.getType(),
                        message.isRead() ? 1 : 0, message.isCanceled() ? 1 : 0, message.getCreatedAtTime(),
                        GsonUtils.getJsonFromObject(message, Message.class), byId ? message.getMessageId() : message.getKeyString()});
    }

    public Message getMessage(String keyString) {
        List<Message> found = query("key_string = ?", keyString);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The messages of a conversation (by client group id or else group id; all when both are null) between two times (either may be null), oldest first. */
    public List<Message> getMessages(String clientGroupId, Integer groupId, Long startTime, Long endTime) {
        StringBuilder where = new StringBuilder("1");
        List<String> args = new ArrayList<>();
        if (clientGroupId != null) {
            where.append(" AND client_group_id = ?");
            args.add(clientGroupId);
        } else if (groupId != null) {
            where.append(" AND group_id = ?");
            args.add(String.valueOf(groupId));
        }
        if (startTime != null) {
            where.append(" AND created_at >= ?");
            args.add(String.valueOf(startTime));
        }
        if (endTime != null) {
            where.append(" AND created_at <= ?");
            args.add(String.valueOf(endTime));
        }
        return query(where.toString(), args.toArray(new String[0]));
    }

    /** Received messages not read yet, in every conversation. */
    public int getTotalUnreadCount() {
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM message WHERE type = ? AND is_read = 0",
                new String[]{String.valueOf(Message.TYPE_INBOX)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /** Marks the received messages of a conversation read; returns how many were unread. */
    public int markConversationRead(String clientGroupId) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        return helper.getWritableDatabase().update("message", values, "client_group_id = ? AND type = ? AND is_read = 0",
                new String[]{clientGroupId, String.valueOf(Message.TYPE_INBOX)});
    }

    /** 1 marks the message's transfer canceled, 0 clears it. */
    public void updateCanceledFlag(Long messageId, int canceled) {
        if (messageId == null) return;
        ContentValues values = new ContentValues();
        values.put("canceled", canceled);
        helper.getWritableDatabase().update("message", values, "id = ?", new String[]{String.valueOf(messageId)});
    }

    private List<Message> query(String where, String... args) {
        List<Message> messages = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM message WHERE " + where
                + " ORDER BY created_at, id", args)) {
            while (cursor.moveToNext()) {
                Message message = (Message) GsonUtils.getObjectFromJson(cursor.getString(3), Message.class);
                if (message == null) continue;
                message.setMessageId(cursor.getLong(0));
                message.setRead(cursor.getInt(1) == 1);
                message.setCanceled(cursor.getInt(2) == 1);
                messages.add(message);
            }
        }
        return messages;
    }
}
