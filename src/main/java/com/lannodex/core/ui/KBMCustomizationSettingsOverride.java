/*
 * Values the host app sets in code (LannoDexManager.setRestrictedWordRegex) that take precedence
 * over the same keys in the settings JSON read into KBMCustomizationSettings.
 */
package com.lannodex.core.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KBMCustomizationSettingsOverride {
    private static final Map<String, String> overrides = new ConcurrentHashMap<>();

    /**
     * A null value removes the override.
     */
    public static void setOverride(String key, String value) {
        if (value == null) {
            overrides.remove(key);
        } else {
            overrides.put(key, value);
        }
    }

    public static String getOverride(String key) {
        return overrides.get(key);
    }
}
