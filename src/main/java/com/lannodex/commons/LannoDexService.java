/*
 * Gives the kit the application context, so that long-lived objects never hold an Activity.
 */
package com.lannodex.commons;

import android.content.Context;

public class LannoDexService {

    public static Context getContext(Context context) {
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
