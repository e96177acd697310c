/*
 * JSON to and from objects with Gson.
 */
package com.lannodex.commons.json;

import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Gson GSON = new Gson();

    /** The object that the JSON describes; null for null or unreadable JSON. */
    public static Object getObjectFromJson(String json, Type type) {
        if (json == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.w("GsonUtils", "getObjectFromJson: " + e);
            return null;
        }
    }

    public static String getJsonFromObject(Object object, Type type) {
        return GSON.toJson(object, type);
    }
}
