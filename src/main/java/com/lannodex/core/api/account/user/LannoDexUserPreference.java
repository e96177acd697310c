/*
 * The logged-in user and the token the server issued, kept through KBMPrefSettings so that the
 * host's encryption delegate applies, plus the isAlive broadcast interval.
 */
package com.lannodex.core.api.account.user;

import android.content.Context;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.data.KBMPrefSettings;

public class LannoDexUserPreference {

    /**
     * Each value is stored as a string in KBMPrefSettings, so booleans and numbers are written
     * with String.valueOf and parsed back when read.
     */
    private static final String USER_ID = "kbm_user_id";
    private static final String DISPLAY_NAME = "kbm_user_display_name";
    private static final String ANONYMOUS = "kbm_user_anonymous";
    private static final String TOKEN = "kbm_user_token";
    private static final String TOKEN_EXPIRES_AT = "kbm_user_token_expires_at";
    private static final String IS_ALIVE_INTERVAL = "kbm_is_alive_interval";

    /**
     * A single instance bound to one application context, which getInstance rebuilds when that
     * context changes.
     */
    private static LannoDexUserPreference instance;
    private final Context context;

    private LannoDexUserPreference(Context context) {
        this.context = context;
    }

    public static synchronized LannoDexUserPreference getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        // A new instance is built when none exists or when LannoDexService.getContext gives a
        // context other than the one held.
        if (instance == null || instance.context != app) {
            instance = new LannoDexUserPreference(app);
        }
        return instance;
    }

    /**
     * Looked up on every call rather than kept in a field, so each read and write goes through
     * KBMPrefSettings for the held context.
     */
    private KBMPrefSettings prefs() {
        return KBMPrefSettings.getInstance(context);
    }

    /**
     * A missing or unparsable value reads as 0; for example, "abc" gives 0.
     */
    private long getLong(String key) {
        try {
            String value = prefs().getString(key);
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Keeps the user and the token the server issued; expiresAt is in epoch milliseconds. */
    public void saveUser(String userId, String displayName, boolean anonymous, String token, long expiresAt) {
        // Each of the five values is written by its own putString call.
        prefs().putString(USER_ID, userId);
        prefs().putString(DISPLAY_NAME, displayName);
        prefs().putString(ANONYMOUS, String.valueOf(anonymous));
        prefs().putString(TOKEN, token);
        prefs().putString(TOKEN_EXPIRES_AT, String.valueOf(expiresAt));
    }

    public String getUserId() {
        return prefs().getString(USER_ID);
    }

    public String getDisplayName() {
        return prefs().getString(DISPLAY_NAME);
    }

    public String getToken() {
        return prefs().getString(TOKEN);
    }

    public long getTokenExpiresAt() {
        return getLong(TOKEN_EXPIRES_AT);
    }

    public boolean isLoggedIn() {
        // Needs both a user id and a token; the token's expiry is not checked here.
        return getUserId() != null && getToken() != null;
    }

    public boolean isAnonymousUserLoggedIn() {
        // Compared with the "true" that saveUser writes through String.valueOf, so "false" or a
        // missing value gives false.
        return isLoggedIn() && "true".equals(prefs().getString(ANONYMOUS));
    }

    /** Seconds between isAlive broadcasts; null or 0 or less turns them off. */
    public void setIsAliveInterval(Integer seconds) {
        // A null interval stores null, so getIsAliveInterval then reads 0.
        prefs().putString(IS_ALIVE_INTERVAL, seconds != null ? String.valueOf(seconds) : null);
    }

    public int getIsAliveInterval() {
        // Reads through getLong, so an unset or unparsable interval gives 0.
        return (int) getLong(IS_ALIVE_INTERVAL);
    }

    /** Forgets the user and the token. */
    public void clear() {
        // IS_ALIVE_INTERVAL is not in this list, so the broadcast interval survives clear.
        for (String key : new String[]{USER_ID, DISPLAY_NAME, ANONYMOUS, TOKEN, TOKEN_EXPIRES_AT}) {
            prefs().putString(key, null);
        }
    }
}
