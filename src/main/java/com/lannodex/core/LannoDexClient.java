/*
 * Logins: with an access token, with a JWT and its key, or anonymous. The server issues the user
 * and a token; the handler hears of the result on the main thread.
 */
package com.lannodex.core;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.account.register.RegisterUserClientService;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.listeners.KBMLoginHandler;

public class LannoDexClient {

    private static final LannoDexClient INSTANCE = new LannoDexClient();

    public static LannoDexClient getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Logs in with an access token, or a JWT with its key; extra (e.g. {"debug": true}) goes with
     * the login. With overrideExisting false, a user already logged in stays and the handler gets
     * success.
     */
    public void executeLoginWithJson(String accessToken, String jwt, String key, JsonObject extra, boolean overrideExisting, Context context, KBMLoginHandler handler) {
        JsonObject body = new JsonObject();
        if (accessToken != null) body.addProperty("accessToken", accessToken);
        if (jwt != null) body.addProperty("jwt", jwt);
        if (key != null) body.addProperty("key", key);
        if (extra != null) body.add("extra", extra);
        login(context, body, overrideExisting, handler);
    }

    public void executeAnonymousLogin(Context context, KBMLoginHandler handler) {
        JsonObject body = new JsonObject();
        body.addProperty("anonymous", true);
        login(context, body, true, handler);
    }

    private void login(Context context, JsonObject body, boolean overrideExisting, KBMLoginHandler handler) {
        KBMTask.execute(new KBMAsyncTask<Void, Exception>() {
            @Override
            protected Exception doInBackground() {
                if (!overrideExisting && LannoDexUserPreference.getInstance(context).isLoggedIn()) return null;
                String region = LannoDex.getInstance(context).getRegion();
                if (region != null) body.addProperty("region", region);
                try {
                    new RegisterUserClientService(context).login(body);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (handler == null) return;
                if (error == null) handler.onSuccess(context);
                else handler.onFailure(error);
            }
        });
    }
}
