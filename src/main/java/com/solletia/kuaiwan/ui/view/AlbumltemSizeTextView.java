/*
 * Draws the label rotated 45 degrees around its centre by turning the canvas before TextView's
 * normal drawing; the three constructors only pass through to TextView.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 大小标签
 * 
 */
public class AlbumltemSizeTextView extends TextView {

    public AlbumltemSizeTextView(Context context) {
        super(context);

    }

    public AlbumltemSizeTextView(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public AlbumltemSizeTextView(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pivot is half the measured size with integer division, so a 100x41 view turns around
        // (50, 20).
        canvas.rotate(45, (this.getMeasuredWidth() / 2), (this
                .getMeasuredHeight() / 2));
        super.onDraw(canvas);
    }
}
