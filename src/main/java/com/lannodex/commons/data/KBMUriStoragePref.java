/*
 * Remembers the media the user picked for the gallery screen, in the order they were first
 * picked and each only once.
 */
package com.lannodex.commons.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lannodex.commons.LannoDexService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class KBMUriStoragePref {

    private static final String PREFS_NAME = "kbm_uri_storage";
    private static final String KEY_URIS = "selected_uris";
    private static KBMUriStoragePref instance;
    private final Context context;
    private final SharedPreferences preferences;

    private KBMUriStoragePref(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized KBMUriStoragePref getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        if (instance == null || instance.context != app) {
            instance = new KBMUriStoragePref(app);
        }
        return instance;
    }

    private Set<String> stored() {
        String joined = preferences.getString(KEY_URIS, "");
        Set<String> uris = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(joined)) {
            uris.addAll(Arrays.asList(joined.split("\n")));
        }
        return uris;
    }

    public List<Uri> getStoredUris(Context context) {
        List<Uri> uris = new ArrayList<>();
        for (String uri : stored()) {
            uris.add(Uri.parse(uri));
        }
        return uris;
    }

    /** Adds the URIs that are not stored yet. */
    public void storeSelectedUris(List<Uri> uris) {
        Set<String> all = stored();
        for (Uri uri : uris) {
            all.add(uri.toString());
        }
        preferences.edit().putString(KEY_URIS, TextUtils.join("\n", all)).apply();
    }
}
