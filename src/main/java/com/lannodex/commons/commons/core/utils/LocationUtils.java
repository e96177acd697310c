/*
 * Reads the position out of a location message and builds its static map address. A location
 * message's text is JSON such as {"lat":"52.52","lon":"13.40"}, or plain "lat,lng".
 */
package com.lannodex.commons.commons.core.utils;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils {

    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=400x400&center=";

    /** The "lat,lng" of a location message, or null when the text holds none. */
    public static String getLocationFromMessage(String messageText) {
        if (TextUtils.isEmpty(messageText)) {
            return null;
        }
        String text = messageText.trim();
        if (!text.startsWith("{")) {
            return text;
        }
        try {
            JSONObject json = new JSONObject(text);
            return json.getString("lat") + "," + json.optString("lon", json.optString("lng"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The static map address for the message, or null without a geo API key or a position. */
    public static String loadStaticMap(String messageText, String geoApiKey) {
        String location = getLocationFromMessage(messageText);
        if (TextUtils.isEmpty(geoApiKey) || TextUtils.isEmpty(location)) {
            return null;
        }
        return STATIC_MAP_URL + location + "&markers=color:red%7C" + location + "&key=" + geoApiKey;
    }
}
