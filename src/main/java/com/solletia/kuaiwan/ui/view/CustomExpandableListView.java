/*
 * Pins a copy of the header of the group being scrolled through on top of the list. On each scroll
 * it finds the group that owns the top row. When that is a later group, it asks the adapter for a
 * fresh header and adds it as the last child of the parent, which must be a FrameLayout; the
 * adapter's group views must be RelativeLayouts.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class CustomExpandableListView extends ExpandableListView implements
		AbsListView.OnScrollListener {

	private RelativeLayout _groupLayout;

	public CustomExpandableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// AbsListView keeps a single scroll listener, so a later setOnScrollListener call replaces
		// this pinning.
		super.setOnScrollListener(this);
	}

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public CustomExpandableListView(Context context) {
		super(context);
		super.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int ptp = view.pointToPosition(0, 0);
		if (ptp != -1) {
			CustomExpandableListView qExlist = (CustomExpandableListView) view;
			long pos = qExlist.getExpandableListPosition(ptp);
			int groupPos = ExpandableListView.getPackedPositionGroup(pos);
			int childPos = ExpandableListView.getPackedPositionChild(pos);
			// A group header at the top gives childPos -1 and so groupPos -1: scrolling from group
			// 2's children back to a header drops the index from 2 to -1.
			if (childPos < 0)
				groupPos = -1;

			if (groupPos < _groupIndex) {
				_groupIndex = groupPos;
				// Only the pinned layout's children are removed; the layout itself stays in the
				// frame.
				if (_groupLayout != null)
					_groupLayout.removeAllViews();
			} else if (groupPos > _groupIndex) {
				final FrameLayout fl = (FrameLayout) getParent();
				_groupIndex = groupPos;

				if (_groupLayout != null)
					fl.removeView(_groupLayout);

				_groupLayout = (RelativeLayout) getExpandableListAdapter()
						.getGroupView(groupPos, true, null, null);
				_groupLayout.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// A tap collapses the pinned group, then on a later main-loop pass
						// re-appends the header as the frame's last child.
						collapseGroup(_groupIndex);
						mHandler.post(new Runnable() {
							public void run() {
								fl.removeView(_groupLayout);
								fl.addView(_groupLayout,
										new LayoutParams(LayoutParams.FILL_PARENT,
												LayoutParams.WRAP_CONTENT));
							}
						});
					}
				});
				fl.addView(_groupLayout, fl.getChildCount(), new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	private Handler mHandler = new Handler();

	/**
	 * -1 means no group is pinned; only onScroll changes it.
	 */
	private int _groupIndex = -1;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

}
