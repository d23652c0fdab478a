/*
 * Auto-complete text field that records the right compound drawable, and that drawable's bounds at
 * the moment it was set, in public fields so an outside touch listener can test whether a touch
 * hit it. Every call to setCompoundDrawables passes through the override, which records both
 * values before TextView applies the drawables.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 搜索输入框: keeps its right-hand compound drawable (the clear icon) and the text bounds where
 * the search screen's touch listener can read them.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

	public Drawable mDrawableRight;
	public Rect mBounds;

	public CustomAutoCompleteTextView(Context context) {
		super(context);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		mDrawableRight = right;
		if (right != null) {
			mBounds = right.getBounds();
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
}
