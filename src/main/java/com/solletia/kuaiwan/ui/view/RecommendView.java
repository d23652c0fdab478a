/*
 * Inflates the recommend_view layout into itself and exposes its title text and a
 * NavigationCirclesView indicator. The indicator is set up for six positions, and setSelectedPos
 * forwards the selected index to it.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;

public class RecommendView extends LinearLayout {

	private TextView mTitleTextView;
	private Context mContext;
	private View mView;
	private NavigationCirclesView mCirclesView;

	public RecommendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		setView();
	}

	private void setView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.recommend_view,
				null);
		addView(mView);
		mCirclesView = (NavigationCirclesView) mView.findViewById(R.id.imgs_layout);
		mTitleTextView = (TextView) mView.findViewById(R.id.recommend_view_title);
		// The indicator always has six positions, regardless of how many items the caller shows.
		mCirclesView.setSize(6);
	}

	public void setSelectedPos(int index) {
		mCirclesView.setSelectedPos(index);
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}
}
