/*
 * Holds a dropdown message's option list and placeholder text, and hands out the options with a
 * placeholder entry placed first. Each option carries display text, a value and postback metadata
 * stored as a JSON string, which getPostbackMetadata turns into a map on demand.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.text.TextUtils;

import com.lannodex.commons.KBMLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DropdownMessagePayloadObject {
    List<DropdownMessageOptionsObject> options;
    String placeholder;

    private static final String TAG = "DropdownMessagePayloadObject";

    /**
     * Inserts into the stored list itself, so callers and later calls see the change. For options
     * [A, B] and no placeholder text the result is [Please choose an option, A, B]; a second call
     * finds that entry at index 0 and adds nothing.
     */
    public List<DropdownMessageOptionsObject> getOptions() {
        DropdownMessageOptionsObject optionsObject = getPlaceholder();

        // The placeholder has no equals(), so check the first entry for an already inserted one
        boolean hasPlaceholder = !options.isEmpty() && options.get(0).value == null
                && TextUtils.equals(options.get(0).displayText, optionsObject.displayText);
        if (!hasPlaceholder) {
            options.add(0, optionsObject);
        }
        return options;
    }

    public String getPlaceholderWithoutDefaultText() {
        return placeholder;
    }

    private DropdownMessageOptionsObject getPlaceholder() {
        // Writes the default back into the field, so once this has run
        // getPlaceholderWithoutDefaultText returns the default too.
        if (TextUtils.isEmpty(placeholder)) {
            placeholder = "Please choose an option";
        }

        // The placeholder entry has a null value and no metadata, which is how getOptions
        // recognises it.
        DropdownMessageOptionsObject optionsObject = new DropdownMessageOptionsObject();
        optionsObject.displayText = placeholder;
        return optionsObject;
    }

    public static class DropdownMessageOptionsObject {
        String displayText;
        String value;
        String postbackMetadata;

        public Map<String, Object> getPostbackMetadata() {
            /*
            *  postback metadata is a json string stored in postbackMetadata,
            *  converted here into a Map<String, Object>.
            * */
            Map<String, Object> map = new HashMap<>();
            // Missing metadata gives an empty map, and malformed JSON is logged and also gives an
            // empty map. Values are stored as org.json returns them, so nested objects stay
            // JSONObject or JSONArray.
            if (TextUtils.isEmpty(postbackMetadata)) return map;
            JSONObject json;
            try {
                try {
                    json = new JSONObject(postbackMetadata);
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object object = json.get(key);
                        map.put(key, object);
                    }
                } catch (JSONException e) {
                    KBMLog.e(TAG, "getPostbackMetadata", e.toString());
                }
            } catch (Throwable t) {
                return map;
            }
            return map;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getValue() {
            return value;
        }
    }
}
