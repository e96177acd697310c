/*
 * Measures its constraint children against a width exactly 100 pixels smaller than the width its
 * parent offers, leaving that strip of the parent's space unused. Height measurement is passed
 * through unchanged.
 */
package com.lannodex.core.ui.uikit;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class PeekConstraintLayout extends ConstraintLayout {

    /**
     * Raw pixels, not density-independent units, so the strip's physical size varies across screen
     * densities.
     */
    private static final int PEEK_WIDTH = 100;

    public PeekConstraintLayout(@NonNull Context context) {
        super(context);
    }

    public PeekConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PeekConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PeekConstraintLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // For a parent offering 1080 px, children are measured against exactly 980 px, whatever
        // the incoming width mode was.
        int myWidth = Math.max(parentWidth - PEEK_WIDTH, 0);

        super.onMeasure(MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.EXACTLY), heightMeasureSpec); //exact width, PEEK_WIDTH narrower than the parent
    }
}
