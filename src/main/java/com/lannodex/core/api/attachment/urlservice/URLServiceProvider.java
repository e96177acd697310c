/*
 * Addresses of the server's files, for players that stream them.
 */
package com.lannodex.core.api.attachment.urlservice;

import android.content.Context;
import android.net.Uri;

import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.core.api.conversation.Message;

public class URLServiceProvider {

    private final Context context;

    public URLServiceProvider(Context context) {
        this.context = context;
    }

    /** The URL of the message's file on the server, or null when it has none. */
    public String getFileDownloadUrl(Message message) {
        if (message.getFileMetas() == null) return null;
        return KBMPrefSettings.getInstance(context).getServerUrl() + "/v1/files/" + Uri.encode(message.getFileMetas().getBlobKey());
    }
}
