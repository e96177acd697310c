/*
 * ImageView whose maximum height is capped by a width:height ratio read from the maxRatio
 * attribute, applied after each measure from the measured width.
 */
package com.lannodex.core.ui.uikit;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.lannodex.core.ui.R;
import com.google.android.material.imageview.ShapeableImageView;

public class KBMImageView extends ShapeableImageView {
    private final String RATIO_SEPARATOR = ":";
    private int ratioWidth;
    private int ratioHeight;

    private void setDimensionRatio(Context context, @Nullable AttributeSet attrs, int defStyle) {
        // The TypedArray must be recycled on every path, including the early return for a missing
        // ratio.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.KBMImageView, defStyle, 0);
        String ratioString = ta.getString(R.styleable.KBMImageView_maxRatio);
        if (TextUtils.isEmpty(ratioString)) {
            ta.recycle();
            return;
        }
        // A limit of 2 means "16:9:1" splits into "16" and "9:1"; parseInt then fails and both
        // sides stay 0, so no cap applies.
        String[] ratioArray = ratioString.split(RATIO_SEPARATOR, 2);
        if (ratioArray.length == 2 &&
                !TextUtils.isEmpty(ratioArray[0]) &&
                !TextUtils.isEmpty(ratioArray[1])) {
            try {
                ratioWidth = Integer.parseInt(ratioArray[0]);
                ratioHeight = Integer.parseInt(ratioArray[1]);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        ta.recycle();
    }

    public KBMImageView(Context context) {
        // No attributes are read here, so views built from code alone never get a ratio cap.
        super(context);
    }

    public KBMImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setDimensionRatio(context, attrs, 0);
    }

    public KBMImageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDimensionRatio(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Zero or negative parts disable the cap; with a 320 pixel width and ratio 16:9 the max
        // height becomes 320 * 9 / 16 = 180.
        if (ratioHeight > 0 && ratioWidth > 0) {
            int width = getMeasuredWidth();
            int height = width * ratioHeight / ratioWidth;
            setMaxHeight(height);
        }
    }
}
