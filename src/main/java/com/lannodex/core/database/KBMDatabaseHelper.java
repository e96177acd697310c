/*
 * The kit's one SQLite database: messages (their JSON plus the columns the queries need), the
 * conversations (channels) the user opened, and the contacts met as message authors.
 */
package com.lannodex.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannodex.commons.LannoDexService;

/**
 * Single shared open helper: every caller goes through getInstance, so all services read and write
 * through the same SQLiteOpenHelper and the database object it caches.
 */
public class KBMDatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "lannodex.db";
    private static KBMDatabaseHelper instance;
    private final Context context;

    private KBMDatabaseHelper(Context context) {
        // Version 1 with no factory: SQLiteOpenHelper runs onCreate only when the file has no
        // schema yet, so editing the CREATE statements does not change a database already on a
        // device.
        super(context, NAME, null, 1);
        this.context = context;
    }

    public static synchronized KBMDatabaseHelper getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        // The helper is reused only while the resolved context is the very same object (a
        // reference comparison); any other resolved context replaces the static instance.
        if (instance == null || instance.context != app) {
            instance = new KBMDatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key_string is UNIQUE, so each message key has at most one row; is_read and canceled are
        // 0/1 flags that start at 0, and json must hold the whole message.
        db.execSQL("CREATE TABLE message (id INTEGER PRIMARY KEY AUTOINCREMENT, key_string TEXT UNIQUE, client_group_id TEXT,"
                + " group_id INTEGER, type INTEGER, is_read INTEGER NOT NULL DEFAULT 0, canceled INTEGER NOT NULL DEFAULT 0,"
                + " created_at INTEGER, json TEXT NOT NULL)");
        // Serves lookups of one conversation's messages, filtered by client_group_id and ordered
        // by created_at.
        db.execSQL("CREATE INDEX message_conversation ON message (client_group_id, created_at)");
        // channel_key is an INTEGER PRIMARY KEY, so it is the rowid; client_group_id is unique as
        // well, so one conversation has one row by either key.
        db.execSQL("CREATE TABLE channel (channel_key INTEGER PRIMARY KEY, client_group_id TEXT UNIQUE, name TEXT, type INTEGER)");
        // user_id is the primary key, so AppContactService's CONFLICT_REPLACE insert overwrites
        // the row of an author seen again instead of adding one.
        db.execSQL("CREATE TABLE contact (user_id TEXT PRIMARY KEY, display_name TEXT, image_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Deletes every row, as a logout does. */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause deletes every row while the tables and schema stay, so the same file
        // is reused after the next login.
        for (String table : new String[]{"message", "channel", "contact"}) {
            db.delete(table, null, null);
        }
    }
}
