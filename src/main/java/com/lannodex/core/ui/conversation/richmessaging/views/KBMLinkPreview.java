/*
 * Link handling for rich messages, citations and message text. OpenLinkTask.openUrl opens a URL
 * with ACTION_VIEW; a URL without a scheme (www.example.com) is taken as http. A rich message's link
 * Bundle ("linkUrl", "fromTrustedSource") from a trusted source opens in KBMWebViewActivity.
 */
package com.lannodex.core.ui.conversation.richmessaging.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.KBMWebViewActivity;

public class KBMLinkPreview {

    public static class OpenLinkTask {

        public static void openUrl(Context context, Bundle link) {
            if (!link.getBoolean("fromTrustedSource")) {
                openUrl(context, link.getString("linkUrl"));
                return;
            }
            Intent intent = new Intent(context, KBMWebViewActivity.class).putExtras(link);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        public static void openUrl(Context context, String url) {
            if (context == null || TextUtils.isEmpty(url)) {
                return;
            }
            Uri uri = Uri.parse(url.trim());
            if (uri.getScheme() == null) {
                uri = Uri.parse("http://" + url.trim());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.com_kbm_info_app_not_found_to_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
