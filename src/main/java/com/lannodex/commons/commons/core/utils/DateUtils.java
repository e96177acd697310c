/*
 * Formats message times and compares calendar days in the device's time zone.
 */
package com.lannodex.commons.commons.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** Formats the time with a SimpleDateFormat pattern; an unknown time gives "". */
    public static String getFormattedDate(Long millis, String pattern) {
        if (millis == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isSameDay(Long millis) {
        return areSameDays(millis, System.currentTimeMillis());
    }

    public static boolean isYesterday(Long millis) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return areSameDays(millis, yesterday.getTimeInMillis());
    }

    /** True when both times fall on the same calendar day; false when either is unknown. */
    public static boolean areSameDays(Long first, Long second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
