package com.lannodex.core.widget;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.listeners.KBMGenericCallback;

public class WidgetUtils {

    /**
     * Asks the chat server for the device's IP and country, {"ip", "geoIp": {"country":
     * {"iso_code"}}}; the callback gets it on the main thread (null when unreadable).
     */
    public static void getGeoLocationMetadata(Context context, KBMGenericCallback<JsonObject, Exception> callback) {
        KBMTask.execute(new KBMAsyncTask<Void, Object>() {
            @Override
            protected Object doInBackground() {
                try {
                    return GsonUtils.getObjectFromJson(new HttpRequestUtils(context).get("/v1/geoip"), JsonObject.class);
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (callback == null) return;
                if (result instanceof Exception) callback.onFailure((Exception) result);
                else callback.onSuccess((JsonObject) result);
            }
        });
    }
}
