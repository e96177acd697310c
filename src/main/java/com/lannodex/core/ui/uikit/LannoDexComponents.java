/*
 * Base LinearLayout for UI components that offers lookups of the Activity hosting the view by
 * unwrapping its context.
 */
package com.lannodex.core.ui.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class LannoDexComponents extends LinearLayout {

    public LannoDexComponents(Context context) {
        super(context);
    }

    public LannoDexComponents(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LannoDexComponents(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unwraps the context wrappers until an Activity is found.
     *
     * @return Activity of this LannoDexComponents, or null if none
     */
    public Activity getActivity() {
        Context context = getContext();
        // Walks the base-context chain: a ContextThemeWrapper around an Activity returns that
        // Activity on the second pass, while an Application context ends at a non-wrapper base and
        // yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public AppCompatActivity getAppCompatActivity() {
        Context context = getContext();
        // Same walk but matches only AppCompatActivity, so a plain Activity host yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

}
