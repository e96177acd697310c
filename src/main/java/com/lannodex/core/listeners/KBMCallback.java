package com.lannodex.core.listeners;

/** Untyped result of a background job, delivered on the main thread. */
public interface KBMCallback {
    void onSuccess(Object response);

    void onError(Object error);
}
