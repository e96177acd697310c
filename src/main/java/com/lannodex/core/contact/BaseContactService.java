/*
 * Where the screens get a contact and its avatar.
 */
package com.lannodex.core.contact;

import android.content.Context;
import android.graphics.Bitmap;

import com.lannodex.commons.people.contact.Contact;

public interface BaseContactService {

    Bitmap downloadContactImage(Context context, Contact contact);

    Contact getContactById(String contactId);
}
