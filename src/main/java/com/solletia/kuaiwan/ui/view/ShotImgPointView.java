/*
 * Displays a row of dot image views in which at most one uses the selected background. setPointNum
 * rebuilds the dots, and setSelected moves the highlight by restoring the previous dot to normal
 * before marking the new one.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;

public class ShotImgPointView extends LinearLayout {

	/**
	 * Number of dots currently added; setSelected checks positions against it.
	 */
	private int num = 0;
	private int lastPosition = 0;
	private Context context = null;
	
	public ShotImgPointView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ShotImgPointView(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setSelected(int position) {
		// Out-of-range positions and a row with zero dots are ignored, so lastPosition always
		// indexes an existing dot.
		if (num > 0 && position >= 0 && position < num) {
			((ImageView) getChildAt(lastPosition)).setBackgroundResource(R.drawable.recommend_circle_icon_normal);
			((ImageView) getChildAt(position)).setBackgroundResource(R.drawable.recommend_circle_icon_selected);
			lastPosition = position;
		}
	}
	
	/**
	 * Replaces the dots with num new ones, none of them selected.
	 */
	public void setPointNum(int num) {
		this.num = num;
		removeAllViews();
		lastPosition = 0;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		// All dots share one params object with a 10 px left margin; num of 0 or less leaves the
		// row empty.
		for (int i = 0; i < num; i++) {
			ImageView imageView = new ImageView(this.context);
			imageView.setLayoutParams(params);
			imageView.setBackgroundResource(R.drawable.recommend_circle_icon_normal);
			this.addView(imageView);
		}
	}

}
