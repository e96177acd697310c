package com.lannodex.core.listeners;

import android.content.Context;

/** Result of a login, delivered on the main thread. */
public interface KBMLoginHandler {
    void onSuccess(Context context);

    void onFailure(Exception exception);
}
