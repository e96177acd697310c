/*
 * A chat participant: user id, display name and avatar image URL. The screens also ask for an
 * avatar named as a drawable of the app; no contact the kit keeps has one.
 */
package com.lannodex.commons.people.contact;

import android.text.TextUtils;

public class Contact {

    private String userId;
    private String displayName;
    private String imageURL;
    private String rDrawableName;

    public Contact(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The id the contact is looked up by: its user id. */
    public String getContactIds() {
        return userId;
    }

    /** The display name, or the user id when there is none. */
    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? userId : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /** True when the avatar is a drawable of the app, named by getrDrawableName. */
    public boolean isDrawableResources() {
        return !TextUtils.isEmpty(rDrawableName);
    }

    public String getrDrawableName() {
        return rDrawableName;
    }
}
