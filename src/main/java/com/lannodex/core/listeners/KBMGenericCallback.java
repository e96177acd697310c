package com.lannodex.core.listeners;

/** Typed result of a background job, delivered on the main thread. */
public interface KBMGenericCallback<T, E> {
    void onSuccess(T response);

    void onFailure(E error);
}
