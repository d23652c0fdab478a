/*
 * Shows a rating from 1 to 10 as one of ten star drawables, set as the view's background. Each
 * constructor shows rating 1, and setRating clamps its argument, so 0 or below shows star_1 and 10
 * or above shows star_10.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solletia.kuaiwan.R;

public class KwRatingBar extends ImageView {
	/**
	 * Index rating - 1 picks the drawable, so ratings 1 to 10 map to indices 0 to 9.
	 */
	private int[] imgs = new int[] {R.drawable.star_1, 
			R.drawable.star_2, R.drawable.star_3, R.drawable.star_4, 
			R.drawable.star_5, R.drawable.star_6,
			R.drawable.star_7, R.drawable.star_8, 
			R.drawable.star_9, R.drawable.star_10};

	private int rating = 1;

	public KwRatingBar(Context context) {
		super(context);
		setBackgroundResource(imgs[rating - 1]);
	}

	public KwRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(imgs[rating - 1]);
	}

	public KwRatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(imgs[rating - 1]);
	}

	public void setRating(int rating) {
		this.rating = rating;
		if (rating <= 0) {
			this.rating = 1;
		} else if (rating >= 10) {
			this.rating = 10;
		}
		setBackgroundResource(imgs[this.rating - 1]);
	}
}
