/*
 * A widget as the chat server describes it: its application id, the id of its widget hash, and its
 * display conditions, top-level and grouped in rules, each with whether it is satisfied.
 */
package com.lannodex.core.widget;

public class KBMWidget {

    private String applicationId;
    private String widgetHash;
    private DisplayCondition[] displayConditions;
    private RuleDisplayCondition[] ruleDisplayConditions;

    public static class DisplayCondition {
        public boolean satisfied;
    }

    public static class RuleDisplayCondition {
        public DisplayCondition[] displayConditions;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getWidgetHash() {
        return widgetHash;
    }

    /** Never null; empty when the widget has none. */
    public DisplayCondition[] getDisplayConditions() {
        return displayConditions != null ? displayConditions : new DisplayCondition[0];
    }

    /** May be null. */
    public RuleDisplayCondition[] getRuleDisplayConditions() {
        return ruleDisplayConditions;
    }
}
