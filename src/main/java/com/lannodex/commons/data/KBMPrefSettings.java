/*
 * The kit's own settings in SharedPreferences: the chat server's address and any string value
 * by key. Values pass through the host's KBMEncryptionDelegate when one is set.
 */
package com.lannodex.commons.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannodex.commons.LannoDexService;

public class KBMPrefSettings {

    private static final String PREFS_NAME = "kbm_pref_settings";
    private static final String SERVER_URL = "SERVER_URL";
    private static KBMPrefSettings instance;
    private final Context context;
    private final SharedPreferences preferences;
    private KBMEncryptionDelegate encryptionDelegate;

    private KBMPrefSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized KBMPrefSettings getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        if (instance == null || instance.context != app) {
            instance = new KBMPrefSettings(app);
        }
        return instance;
    }

    public void setEncryptionDelegate(KBMEncryptionDelegate delegate) {
        this.encryptionDelegate = delegate;
    }

    public String getString(String key) {
        String value = preferences.getString(key, null);
        return value != null && encryptionDelegate != null ? encryptionDelegate.decrypt(value) : value;
    }

    /** Stores the value under the key; null removes it. */
    public void putString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, encryptionDelegate != null ? encryptionDelegate.encrypt(value) : value).apply();
        }
    }

    public String getServerUrl() {
        return getString(SERVER_URL);
    }

    /** The server's base address, e.g. "http://127.0.0.1:8080"; a trailing "/" is dropped. */
    public void setServerUrl(String serverUrl) {
        while (serverUrl != null && serverUrl.endsWith("/")) {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
        }
        putString(SERVER_URL, serverUrl);
    }
}
