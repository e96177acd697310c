/*
 * UI customization read with Gson from the settings JSON (FileUtils.loadSettingsJsonFile). Every
 * field has a working default, so a missing file or key gives the plain look. The restricted-word
 * regex set in code through KBMCustomizationSettingsOverride wins over the one in the file.
 */
package com.lannodex.core.ui;

import android.content.Context;
import android.util.TypedValue;

public class KBMCustomizationSettings {
    public static final String RESTRICTED_WORD_REGEX = "restrictedWordRegex";

    private int kbmTypingIndicatorDotCount = 3;
    private int kbmTypingIndicatorAnimationInterval = 500;
    private boolean markdownEnabled = true;
    private String restrictedWordRegex;
    private DateFormatCustomization dateFormatCustomization = new DateFormatCustomization();

    public int getKbmTypingIndicatorDotCount() {
        return kbmTypingIndicatorDotCount > 0 ? kbmTypingIndicatorDotCount : 3;
    }

    /**
     * Milliseconds of one dot animation.
     */
    public int getKbmTypingIndicatorAnimationInterval() {
        return kbmTypingIndicatorAnimationInterval > 0 ? kbmTypingIndicatorAnimationInterval : 500;
    }

    public boolean isMarkdownEnabled() {
        return markdownEnabled;
    }

    public String getRestrictedWordRegex() {
        String override = KBMCustomizationSettingsOverride.getOverride(RESTRICTED_WORD_REGEX);
        return override != null ? override : restrictedWordRegex;
    }

    public DateFormatCustomization getDateFormatCustomization() {
        if (dateFormatCustomization == null) {
            dateFormatCustomization = new DateFormatCustomization();
        }
        return dateFormatCustomization;
    }

    /**
     * SimpleDateFormat patterns: the date header's date and weekday, and the bubble time.
     */
    public static class DateFormatCustomization {
        private String dateTemplate = "MMM dd, yyyy";
        private String dayTemplate = "EEEE";
        private String timeTemplate = "hh:mm a";

        public String getDateTemplate() {
            return dateTemplate;
        }

        public String getDayTemplate() {
            return dayTemplate;
        }

        public String getTimeTemplate() {
            return timeTemplate;
        }
    }

    /**
     * Resource id the theme gives attrId, or defaultValue when the theme does not set it.
     */
    public static int getThemedAttributeReference(Context context, int attrId, int defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true) && value.resourceId != 0) {
            return value.resourceId;
        }
        return defaultValue;
    }

    /**
     * Integer the theme gives attrId, or defaultValue when the theme does not set one.
     */
    public static int getThemedAttributeInteger(Context context, int attrId, int defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, value, true)
                && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
            return value.data;
        }
        return defaultValue;
    }
}
