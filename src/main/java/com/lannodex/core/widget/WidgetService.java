/*
 * The widget's settings from the chat server: its application id, the configuration the screens
 * read (widget hash and brand style, stored in WidgetLocalRepository), the blocking fetches the
 * display checks use, and the IP rule of the widget hash.
 */
package com.lannodex.core.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.LannoDex;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.feed.ApiResponse;
import com.lannodex.core.listeners.KBMCallbackTask;
import com.lannodex.core.listeners.KBMGenericCallback;

import java.io.IOException;

public class WidgetService {

    /**
     * Fetches the stored widget id's widget in the background. With fetchApplicationId it keeps the
     * widget's application id as LannoDex's application key (success false when the widget is
     * unknown or has none); with saveConfiguration it stores the widget hash and brand style
     * responses. The callback, on the main thread, gets success or the failure.
     */
    public static void getWidgetConfiguration(Context context, KBMGenericCallback<Boolean, Exception> callback, boolean fetchApplicationId, boolean saveConfiguration) {
        KBMTask.execute(new KBMCallbackTask<Boolean>(callback) {
            @Override
            protected Boolean call() throws IOException {
                return fetchConfiguration(context, fetchApplicationId, saveConfiguration);
            }
        });
    }

    private static boolean fetchConfiguration(Context context, boolean fetchApplicationId, boolean saveConfiguration) throws IOException {
        WidgetLocalRepository repository = WidgetLocalRepository.getInstance(context);
        String widgetId = repository.getWidgetId();
        if (TextUtils.isEmpty(widgetId)) throw new IOException("No widget id is set");
        HttpRequestUtils http = new HttpRequestUtils(context);
        KBMWidget widget;
        try {
            widget = (KBMWidget) GsonUtils.getObjectFromJson(http.get(widgetPath(widgetId)), KBMWidget.class);
        } catch (HttpRequestUtils.HttpException e) {
            if (fetchApplicationId && e.code == 404) return false;
            throw e;
        }
        if (widget == null) throw new IOException("Malformed widget from the chat server");
        if (fetchApplicationId) {
            if (TextUtils.isEmpty(widget.getApplicationId())) return false;
            LannoDex.getInstance(context).setApplicationKey(widget.getApplicationId());
        }
        if (saveConfiguration) {
            String widgetHash = TextUtils.isEmpty(widget.getWidgetHash()) ? null : http.get(widgetHashPath(widget.getWidgetHash()));
            repository.saveResponses(widgetHash, http.get(widgetPath(widgetId) + "/brandstyle"));
        }
        return true;
    }

    /** Blocking; never null: a failure is isSuccess false with the status text. */
    public static ApiResponse<KBMWidget> getWidget(Context context) {
        String widgetId = WidgetLocalRepository.getInstance(context).getWidgetId();
        if (TextUtils.isEmpty(widgetId)) return new ApiResponse<>(false, null, "No widget id is set");
        return fetch(context, widgetPath(widgetId), KBMWidget.class);
    }

    /** Blocking; never null: a failure is isSuccess false with the status text. */
    public static ApiResponse<KBMWidgetHash> getWidgetHash(Context context, String widgetHashId) {
        if (TextUtils.isEmpty(widgetHashId)) return new ApiResponse<>(false, null, "No widget hash id");
        return fetch(context, widgetHashPath(widgetHashId), KBMWidgetHash.class);
    }

    private static <T> ApiResponse<T> fetch(Context context, String path, Class<T> type) {
        try {
            T response = type.cast(GsonUtils.getObjectFromJson(new HttpRequestUtils(context).get(path), type));
            return response != null ? new ApiResponse<>(true, response, "success") : new ApiResponse<>(false, null, "Malformed answer from the chat server");
        } catch (IOException e) {
            return new ApiResponse<>(false, null, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static String widgetPath(String widgetId) {
        return "/v1/widgets/" + Uri.encode(widgetId);
    }

    private static String widgetHashPath(String widgetHashId) {
        return "/v1/widgethashes/" + Uri.encode(widgetHashId);
    }

    /**
     * Whether a device with this IP and country code may see the widget: a match on an enabled
     * whitelist allows it, else a match on an enabled blacklist refuses it, else an enabled
     * whitelist refuses it; with neither list enabled it is allowed.
     */
    public static boolean validateIPAddresses(KBMWidgetHash.IPInfo whitelist, KBMWidgetHash.IPInfo blacklist, String ip, String countryCode) {
        boolean useWhitelist = whitelist != null && whitelist.enabled;
        if (useWhitelist && matches(whitelist, ip, countryCode)) return true;
        if (blacklist != null && blacklist.enabled && matches(blacklist, ip, countryCode)) return false;
        return !useWhitelist;
    }

    private static boolean matches(KBMWidgetHash.IPInfo list, String ip, String countryCode) {
        if (ip != null && list.ips != null && list.ips.contains(ip)) return true;
        if (countryCode != null && list.countries != null) {
            for (String country : list.countries) {
                if (countryCode.equalsIgnoreCase(country)) return true;
            }
        }
        return false;
    }

    /** True when a widget is set whose brand style limits the attachments' file formats. */
    public static boolean shouldCheckForSupportedFileFormats(Context context) {
        WidgetLocalRepository repository = WidgetLocalRepository.getInstance(context);
        return !TextUtils.isEmpty(repository.getWidgetId()) && !repository.getSupportedExtensionsAsList().isEmpty();
    }
}
