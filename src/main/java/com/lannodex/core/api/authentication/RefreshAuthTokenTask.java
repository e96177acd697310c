/*
 * Asks the chat server for a fresh token for the logged-in user. The callback gets true, or an
 * Exception telling why not: no user is logged in, the server refused the token, or the call failed.
 */
package com.lannodex.core.api.authentication;

import android.content.Context;

import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.account.register.RegisterUserClientService;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.listeners.KBMCallback;

import java.io.IOException;

public class RefreshAuthTokenTask extends KBMAsyncTask<Void, Object> {

    private final Context context;
    private final KBMCallback callback;

    public RefreshAuthTokenTask(Context context, KBMCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground() {
        if (!LannoDexUserPreference.getInstance(context).isLoggedIn()) {
            return new Exception("No user is logged in");
        }
        try {
            new RegisterUserClientService(context).refreshToken();
            return true;
        } catch (HttpRequestUtils.HttpException e) {
            return e.code == 401 || e.code == 403 ? new Exception("Token refused: " + e.getMessage(), e) : e;
        } catch (IOException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback == null) return;
        if (result instanceof Exception) callback.onError(result);
        else callback.onSuccess(result);
    }
}
