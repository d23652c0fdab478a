/*
 * TextView that always reports itself focused; TextView runs its marquee only on focused or
 * selected views, so an ellipsize="marquee" line keeps scrolling while focus sits elsewhere.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯文字: a single-line TextView whose long text scrolls (ellipsize="marquee" in the layout)
 * without the view having to hold the focus.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context) {
		super(context);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
