/*
 * Asks the server to post the widget's welcome text into a conversation (the user's default one
 * for a null id): onSuccess with the welcome Message, or onError with the exception.
 */
package com.lannodex.core.api.account.user;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.listeners.KBMCallback;
import com.lannodex.core.listeners.KBMCallbackTask;
import com.lannodex.core.widget.WidgetLocalRepository;

import java.io.IOException;

public class WelcomeMessageRequestAsyncTask extends KBMCallbackTask<Message> {

    private final Context context;
    private final String clientGroupId;
    private final String widgetId;

    private WelcomeMessageRequestAsyncTask(Context context, String clientGroupId, String widgetId, KBMCallback callback) {
        super(callback);
        this.context = context;
        this.clientGroupId = clientGroupId;
        this.widgetId = widgetId;
    }

    /** Null when no widget id is set, as the welcome text is the widget's. */
    public static WelcomeMessageRequestAsyncTask getInstance(Context context, String clientGroupId, KBMCallback callback) {
        Context app = LannoDexService.getContext(context);
        String widgetId = WidgetLocalRepository.getInstance(app).getWidgetId();
        return TextUtils.isEmpty(widgetId) ? null : new WelcomeMessageRequestAsyncTask(app, clientGroupId, widgetId, callback);
    }

    @Override
    protected Message call() throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("widgetId", widgetId);
        String id = clientGroupId != null ? clientGroupId : ChannelClientService.DEFAULT_CONVERSATION;
        Message welcome = (Message) GsonUtils.getObjectFromJson(new HttpRequestUtils(context)
                .postJson("/v1/conversations/" + Uri.encode(id) + "/welcome", body.toString()), Message.class);
        if (welcome == null) throw new IOException("Unreadable welcome message from the server");
        return welcome;
    }
}
