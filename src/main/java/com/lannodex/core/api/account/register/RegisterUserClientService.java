/*
 * Signs the user in with the chat server and keeps what it issues: the user, the token and the
 * token's expiry (the server gives its lifetime in seconds).
 */
package com.lannodex.core.api.account.register;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;

import java.io.IOException;

public class RegisterUserClientService {

    private static class LoginAnswer {
        String userId;
        String displayName;
        String token;
        long expiresIn;
        boolean anonymous;
    }

    private final Context context;

    public RegisterUserClientService(Context context) {
        this.context = context;
    }

    /** Blocking: posts the login body to /v1/login and keeps the user it gets. */
    public void login(JsonObject body) throws IOException {
        keep(new HttpRequestUtils(context).postJson("/v1/login", body.toString()));
    }

    /** Blocking: swaps the kept token for a new one. */
    public void refreshToken() throws IOException {
        keep(new HttpRequestUtils(context).postJson("/v1/token/refresh", "{}"));
    }

    /** True when no token is kept or the expiry the server gave has passed. */
    public boolean hasMessageAuthTokenExpired() {
        LannoDexUserPreference user = LannoDexUserPreference.getInstance(context);
        return user.getToken() == null || user.getTokenExpiresAt() <= System.currentTimeMillis();
    }

    private void keep(String json) throws IOException {
        LoginAnswer answer = (LoginAnswer) GsonUtils.getObjectFromJson(json, LoginAnswer.class);
        if (answer == null || TextUtils.isEmpty(answer.userId) || TextUtils.isEmpty(answer.token)) {
            throw new IOException("Malformed answer from the chat server");
        }
        LannoDexUserPreference user = LannoDexUserPreference.getInstance(context);
        // Another user's messages and conversations must not stay on the device.
        if (user.getUserId() != null && !user.getUserId().equals(answer.userId)) {
            MessageDatabaseService.clearAllData(context);
        }
        user.saveUser(answer.userId, answer.displayName, answer.anonymous, answer.token, System.currentTimeMillis() + answer.expiresIn * 1000);
    }
}
