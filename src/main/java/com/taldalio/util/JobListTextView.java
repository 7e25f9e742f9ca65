/*
 * Auto-complete text view that sets its drop-down list height again on every layout pass.
 */
package com.taldalio.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;

/**
 * Auto-complete text view whose drop-down list has a fixed height of 234dp.
 */
public class JobListTextView extends AutoCompleteTextView {

    public JobListTextView(Context context) {
        super(context);
    }

    public JobListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JobListTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // applyDimension converts 234 density-independent pixels to pixels for the current screen,
        // so at density 2.0 this gives 468 px, truncated to int. Setting it in onLayout applies it
        // again after each layout.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 234, getResources().getDisplayMetrics());
        this.setDropDownHeight(height);
    }

}
