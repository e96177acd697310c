package com.lannodex.core.listeners;

import android.content.Context;

/** Result of a logout, delivered on the main thread. */
public interface KBMLogoutHandler {
    void onSuccess(Context context);

    void onFailure(Exception exception);
}
