package com.lannodex.core.widget;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.listeners.KBMCallbackTask;
import com.lannodex.core.listeners.KBMGenericCallback;

import java.io.IOException;

public class WidgetUtils {

    /**
     * Asks the chat server for the device's IP and country, {"ip", "geoIp": {"country":
     * {"iso_code"}}}; the callback gets it on the main thread (null when unreadable).
     */
    public static void getGeoLocationMetadata(Context context, KBMGenericCallback<JsonObject, Exception> callback) {
        KBMTask.execute(new KBMCallbackTask<JsonObject>(callback) {
            @Override
            protected JsonObject call() throws IOException {
                return (JsonObject) GsonUtils.getObjectFromJson(new HttpRequestUtils(context).get("/v1/geoip"), JsonObject.class);
            }
        });
    }
}
