/*
 * Contacts kept on the device: the authors of received messages (the agent's name and avatar
 * URL), saved as the sync meets them.
 */
package com.lannodex.core.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.database.KBMDatabaseHelper;

public class AppContactService implements BaseContactService {

    private final Context context;

    public AppContactService(Context context) {
        this.context = LannoDexService.getContext(context);
    }

    /** Keeps the message's author (id, name, avatar URL) as a contact. */
    public void saveAuthor(Message message) {
        if (TextUtils.isEmpty(message.getContactIds())) return;
        ContentValues values = new ContentValues();
        values.put("user_id", message.getContactIds());
        values.put("display_name", message.getAuthorName());
        values.put("image_url", message.getAuthorAvatarUrl());
        KBMDatabaseHelper.getInstance(context).getWritableDatabase().insertWithOnConflict("contact", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public Contact getContactById(String contactId) {
        if (contactId == null) return null;
        try (Cursor cursor = KBMDatabaseHelper.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT display_name, image_url FROM contact WHERE user_id = ?", new String[]{contactId})) {
            if (!cursor.moveToFirst()) return null;
            Contact contact = new Contact(contactId);
            contact.setDisplayName(cursor.getString(0));
            contact.setImageURL(cursor.getString(1));
            return contact;
        }
    }

    /** The contact's avatar from its image URL, or null. */
    @Override
    public Bitmap downloadContactImage(Context context, Contact contact) {
        return contact == null ? null : new FileClientService(context).loadMessageImage(context, contact.getImageURL());
    }
}
