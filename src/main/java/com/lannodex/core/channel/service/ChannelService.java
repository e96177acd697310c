/*
 * The conversations kept on the device, as Channels.
 */
package com.lannodex.core.channel.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.core.database.KBMDatabaseHelper;
import com.lannodex.core.feed.ChannelFeed;

public class ChannelService {

    private static ChannelService instance;
    private final Context context;

    private ChannelService(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two callers can't each build an instance. The check is by reference, so the
     * cached instance is replaced whenever LannoDexService.getContext resolves to a different
     * context object.
     */
    public static synchronized ChannelService getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        if (instance == null || instance.context != app) instance = new ChannelService(app);
        return instance;
    }

    /** The server's conversation as a Channel, kept in the database; null for null. */
    public Channel getChannel(ChannelFeed feed) {
        // Builds the Channel from the feed and also writes it to the channel table.
        if (feed == null) return null;
        Channel channel = new Channel();
        channel.setKey(feed.getKey());
        channel.setClientGroupId(feed.getClientGroupId());
        channel.setName(feed.getName());
        channel.setType(feed.getType());
        ContentValues values = new ContentValues();
        values.put("channel_key", channel.getKey());
        values.put("client_group_id", channel.getClientGroupId());
        values.put("name", channel.getName());
        values.put("type", channel.getType());
        // On a uniqueness conflict SQLite deletes the old row and inserts this one, so the kept
        // copy follows the latest feed. Columns not set here go back to their defaults.
        KBMDatabaseHelper.getInstance(context).getWritableDatabase().insertWithOnConflict("channel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The returned Channel comes from the feed, not read back, so it matches the row even when
        // the insert fails.
        return channel;
    }

    /** A kept conversation by its key, or null. */
    public Channel getChannelByKey(Integer key) {
        return key == null ? null : find("channel_key = ?", String.valueOf(key));
    }

    /** A kept conversation by its client group id, or null. */
    public Channel getChannelByClientGroupId(String clientGroupId) {
        return clientGroupId == null ? null : find("client_group_id = ?", clientGroupId);
    }

    private Channel find(String where, String arg) {
        // Try-with-resources closes the cursor on every path, including the early null return.
        try (Cursor cursor = KBMDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT channel_key, client_group_id, name, type FROM channel WHERE " + where, new String[]{arg})) {
            // Only the first matching row is read; no match gives null.
            if (!cursor.moveToFirst()) return null;
            Channel channel = new Channel();
            channel.setKey(cursor.getInt(0));
            channel.setClientGroupId(cursor.getString(1));
            channel.setName(cursor.getString(2));
            // The NULL check keeps a missing type as null instead of whatever getShort yields for
            // NULL.
            channel.setType(cursor.isNull(3) ? null : cursor.getShort(3));
            return channel;
        }
    }
}
