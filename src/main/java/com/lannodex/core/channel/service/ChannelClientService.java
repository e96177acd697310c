/*
 * The server's conversations (/v1/conversations): create, fetch one by client group id (or the
 * user's default one) and list the open ones. Every call blocks.
 */
package com.lannodex.core.channel.service;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lannodex.commons.KBMLog;
import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.feed.ChannelFeed;

import java.io.IOException;
import java.util.List;

public class ChannelClientService {

    /** The id that names the user's default conversation, made by the server when there is none. */
    public static final String DEFAULT_CONVERSATION = "default";
    private static ChannelClientService instance;
    private final Context context;

    private ChannelClientService(Context context) {
        this.context = context;
    }

    public static synchronized ChannelClientService getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        if (instance == null || instance.context != app) instance = new ChannelClientService(app);
        return instance;
    }

    /** The conversation, or null when the server can't give it (logged). */
    public ChannelFeed getChannelInfo(String clientGroupId) {
        try {
            return (ChannelFeed) GsonUtils.getObjectFromJson(new HttpRequestUtils(context)
                    .get("/v1/conversations/" + Uri.encode(clientGroupId)), ChannelFeed.class);
        } catch (IOException e) {
            KBMLog.e("ChannelClientService", "getChannelInfo", String.valueOf(e));
            return null;
        }
    }

    public ChannelFeed createChannel(String title) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        return (ChannelFeed) GsonUtils.getObjectFromJson(new HttpRequestUtils(context).postJson("/v1/conversations", body.toString()), ChannelFeed.class);
    }

    public List<ChannelFeed> getOpenChannels() throws IOException {
        List<ChannelFeed> channels = (List<ChannelFeed>) GsonUtils.getObjectFromJson(new HttpRequestUtils(context)
                .get("/v1/conversations?open=true"), new TypeToken<List<ChannelFeed>>() {
        }.getType());
        if (channels == null) throw new IOException("Unreadable conversations from the server");
        return channels;
    }
}
