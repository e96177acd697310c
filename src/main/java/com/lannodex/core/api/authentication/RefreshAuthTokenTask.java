/*
 * Asks the chat server for a fresh token for the logged-in user. The callback gets true, or an
 * Exception telling why not: no user is logged in, the server refused the token, or the call failed.
 */
package com.lannodex.core.api.authentication;

import android.content.Context;

import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.account.register.RegisterUserClientService;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.listeners.KBMCallback;
import com.lannodex.core.listeners.KBMCallbackTask;

public class RefreshAuthTokenTask extends KBMCallbackTask<Boolean> {

    private final Context context;

    public RefreshAuthTokenTask(Context context, KBMCallback callback) {
        super(callback);
        this.context = context;
    }

    @Override
    protected Boolean call() throws Exception {
        if (!LannoDexUserPreference.getInstance(context).isLoggedIn()) {
            throw new Exception("No user is logged in");
        }
        try {
            new RegisterUserClientService(context).refreshToken();
            return true;
        } catch (HttpRequestUtils.HttpException e) {
            throw e.code == 401 || e.code == 403 ? new Exception("Token refused: " + e.getMessage(), e) : e;
        }
    }
}
