/*
 * A widget hash as the chat server describes it: whether it is enabled, and its display
 * conditions: a throttle percentage and IP/country white and black lists.
 */
package com.lannodex.core.widget;

import java.util.List;

public class KBMWidgetHash {

    private boolean enabled;
    private DisplayCondition displayConditions;

    public static class DisplayCondition {
        public boolean enabled;
        public Throttle throttle;
        public IPInfo ipBlacklist;
        public IPInfo ipWhitelist;
    }

    public static class Throttle {
        public boolean enabled;
        public int percentage;
    }

    public static class IPInfo {
        public boolean enabled;
        public List<String> ips;
        public List<String> countries;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** May be null. */
    public DisplayCondition getDisplayConditions() {
        return displayConditions;
    }
}
