/*
 * Loads pages for rich-message links and decides per load whether the page may run JavaScript and
 * call back into the app. The decision comes from the Bundle given through setBundle: when it
 * carries the trusted flag, loadUrl turns JavaScript on and binds a KBMWebViewJsInterface whose
 * events go to LannoDex's web-view listener. Otherwise it unbinds the bridge and turns
 * JavaScript off. setBundle must be called before loadUrl, because both the trust check and the
 * empty-URL fallback read the bundle at load time.
 */
package com.lannodex.core.ui.conversation.richmessaging.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannodex.core.LannoDex;

public class KBMWebView extends WebView {

    /**
     * Launch extras for this view; only the "fromTrustedSource" boolean and the "linkUrl" string
     * are read, and null means untrusted with no URL fallback.
     */
    private Bundle bundle;

    public KBMWebView(@NonNull Context context) {
        super(context);
    }

    public KBMWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public KBMWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBundle(@Nullable Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * False when no bundle was set or the flag is absent, so only an explicit true extra enables
     * the bridge.
     */
    public boolean isTrustedKBMInternalUrl() {
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("fromTrustedSource", false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void loadUrl(@Nullable String url) {
        // Trust is re-evaluated on every call, so replacing the bundle between loads switches
        // JavaScript and the bridge on or off for the next page.
        if (isTrustedKBMInternalUrl()) {
            // Enable JavaScript execution for the current KBM link.
            getSettings().setJavaScriptEnabled(true);
            // Every bridge event is forwarded to the listener first; the close event additionally
            // finishes the hosting Activity, and the object is bound before super.loadUrl so the
            // new page sees it.
            addJavascriptInterface(new KBMWebViewJsInterface((eventId, metadata) -> {
                Context context = getContext();
                LannoDex.sendEventToWebViewListener(context, eventId, metadata);
                // When the view's context is not an Activity, the close event is still forwarded
                // but nothing is finished.
                if (KBMWebViewJsInterface.WEB_VIEW_CLOSE_EVENT.equals(eventId) && context instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }), KBMWebViewJsInterface.JS_INTERFACE_NAME);

        } else {
            // Ensure that JS injection is removed from the old loaded page.
            removeJavascriptInterface(KBMWebViewJsInterface.JS_INTERFACE_NAME);
            getSettings().setJavaScriptEnabled(false);
        }
        // A null or empty url falls back to the bundle's "linkUrl"; if that key is missing,
        // getString returns the passed url unchanged, e.g. loadUrl(null) with linkUrl "x" loads
        // "x".
        if (TextUtils.isEmpty(url) && bundle != null) {
            url = bundle.getString("linkUrl", url);
        }
        super.loadUrl(url);
    }

}
