/*
 * Exposes a small bridge object to page scripts: its methods validate the event id and hand each
 * event to one native callback supplied by the creator. close() is a shorthand that sends the
 * fixed close event with no metadata.
 */
package com.lannodex.core.ui.conversation.richmessaging.webview;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class KBMWebViewJsInterface {

    /**
     * May be null, in which case valid events are accepted and silently dropped.
     */
    KBMWebViewNativeCallback kbmWebViewNativeCallback;
    /**
     * Global name under which page scripts reach this object, e.g.
     * AndroidWebviewInterface.nativeCallback("id", "data").
     */
    public static final String JS_INTERFACE_NAME = "AndroidWebviewInterface";
    public static final String WEB_VIEW_CLOSE_EVENT = "CLOSE_WEBVIEW";

    KBMWebViewJsInterface(@Nullable KBMWebViewNativeCallback kbmWebViewNativeCallback) {
        this.kbmWebViewNativeCallback = kbmWebViewNativeCallback;
    }

    /**
     * A null or empty event id is logged and ignored, so the callback always receives a non-empty
     * id; metadata passes through as given, including null.
     */
    @JavascriptInterface
    public void nativeCallback(@NonNull String eventId, @Nullable String metadata) {
        if (TextUtils.isEmpty(eventId)) {
            Log.d(JS_INTERFACE_NAME, "Event-id is null or empty. Return.");
            return;
        }
        if (kbmWebViewNativeCallback != null) {
            kbmWebViewNativeCallback.nativeCallback(eventId, metadata);
        }
    }

    /**
     * Sends the same event a page could send with nativeCallback("CLOSE_WEBVIEW", null).
     */
    @JavascriptInterface
    public void close() {
        nativeCallback(WEB_VIEW_CLOSE_EVENT, null);
    }

    /**
     * Receives each accepted event; KBMWebView implements it to notify the listener and close its
     * Activity.
     */
    public interface KBMWebViewNativeCallback {
        void nativeCallback(@NonNull String eventId, @Nullable String metadata);
    }

}
