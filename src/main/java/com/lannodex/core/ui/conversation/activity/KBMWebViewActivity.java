/*
 * Shows a trusted rich-message link in the kit's KBMWebView: the intent extras are the view's
 * bundle ("linkUrl", "fromTrustedSource"), so the page gets the bridge, and its CLOSE_WEBVIEW event
 * finishes this activity.
 */
package com.lannodex.core.ui.conversation.activity;

import android.os.Bundle;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.lannodex.core.ui.conversation.richmessaging.webview.KBMWebView;

public class KBMWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KBMWebView webView = new KBMWebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.setBundle(getIntent().getExtras());
        setContentView(webView);
        webView.loadUrl(null);
    }
}
