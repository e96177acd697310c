/*
 * The widget id and the last widget-hash and brand-style responses fetched for it (raw JSON, kept
 * in preferences), and the settings the screens read from the brand style.
 */
package com.lannodex.core.widget;

import android.content.Context;
import android.text.TextUtils;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.json.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance per application context. Every getter reads KBMPrefSettings afresh, and the
 * brand-style getters parse the stored JSON again on each call, so new responses take effect
 * without a restart.
 */
public class WidgetLocalRepository {

    private static final String WIDGET_ID = "kbm_widget_id";
    private static final String WIDGET_HASH_RESPONSE = "kbm_widget_hash_response";
    private static final String BRAND_STYLE_RESPONSE = "kbm_brand_style_response";

    /**
     * Target type for the stored brand-style JSON. The boxed Booleans stay null when the field is
     * absent, so that case can be told apart from false; introPaneFixed is primitive and reads
     * false when absent.
     */
    private static class BrandStyle {
        String brandColor;
        String actionColor;
        List<String> supportedExtensions;
        Boolean typingIndicator;
        Boolean outboundReadReceipts;
        boolean introPaneFixed;
        String introductionText;
    }

    private static WidgetLocalRepository instance;
    private final Context context;

    private WidgetLocalRepository(Context context) {
        this.context = context;
    }

    public static synchronized WidgetLocalRepository getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        // Builds a new instance when the application context differs from the one held, so a new
        // context never reads through a stale one.
        if (instance == null || instance.context != app) {
            instance = new WidgetLocalRepository(app);
        }
        return instance;
    }

    private KBMPrefSettings prefs() {
        return KBMPrefSettings.getInstance(context);
    }

    public String getWidgetId() {
        return prefs().getString(WIDGET_ID);
    }

    /** A different widget id drops the responses stored for the previous one. */
    public void setWidgetId(String widgetId) {
        // Compares with the stored id before writing it. The same id, including null against null,
        // keeps the cached responses.
        if (!TextUtils.equals(widgetId, getWidgetId())) saveResponses(null, null);
        prefs().putString(WIDGET_ID, widgetId);
    }

    public String getWidgetHashResponse() {
        return prefs().getString(WIDGET_HASH_RESPONSE);
    }

    public String getBrandStyleResponse() {
        return prefs().getString(BRAND_STYLE_RESPONSE);
    }

    /**
     * Writes both keys together, so the hash and brand-style responses always belong to the same
     * fetch. setWidgetId calls it with two nulls.
     */
    void saveResponses(String widgetHashResponse, String brandStyleResponse) {
        prefs().putString(WIDGET_HASH_RESPONSE, widgetHashResponse);
        prefs().putString(BRAND_STYLE_RESPONSE, brandStyleResponse);
    }

    private BrandStyle brandStyle() {
        // When nothing is stored or the JSON does not parse to an object, the getters read an
        // empty style: no colors, no extensions, typing indicator and read receipts on.
        BrandStyle style = (BrandStyle) GsonUtils.getObjectFromJson(getBrandStyleResponse(), BrandStyle.class);
        return style != null ? style : new BrandStyle();
    }

    private static String color(String value) {
        // Accepts only "#" followed by exactly six hex digits. "#fff" and "#FF112233" both become
        // "".
        return value != null && value.matches("#[0-9A-Fa-f]{6}") ? value : "";
    }

    /** "#RRGGBB", or empty when none is set. */
    public String getBrandColor() {
        return color(brandStyle().brandColor);
    }

    /** "#RRGGBB", or empty when none is set. */
    public String getActionColor() {
        return color(brandStyle().actionColor);
    }

    /** Lower-case extensions without dots; empty when the widget names none. */
    public List<String> getSupportedExtensionsAsList() {
        List<String> extensions = new ArrayList<>();
        List<String> given = brandStyle().supportedExtensions;
        if (given != null) {
            for (String extension : given) {
                // Trims, strips all leading dots and lower-cases with Locale.ROOT: " ..PDF"
                // becomes "pdf". Null, blank or dots-only entries are dropped.
                String plain = extension != null ? extension.trim().replaceFirst("^\\.+", "").toLowerCase(Locale.ROOT) : "";
                if (!plain.isEmpty()) extensions.add(plain);
            }
        }
        return extensions;
    }

    public boolean isTypingIndicatorEnabled() {
        Boolean enabled = brandStyle().typingIndicator;
        // An absent setting counts as enabled; only an explicit false turns it off.
        return enabled == null || enabled;
    }

    public boolean isOutboundReadReceiptsEnabled() {
        Boolean enabled = brandStyle().outboundReadReceipts;
        return enabled == null || enabled;
    }

    public boolean isIntroPaneFixed() {
        return brandStyle().introPaneFixed;
    }

    /** May be null. */
    public String getIntroductionText() {
        return brandStyle().introductionText;
    }
}
