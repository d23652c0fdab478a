/*
 * Horizontal gallery that lays items out around a centred selection and scrolls by changing
 * mOffset, the selected item's distance from the centre. All touches go to a GestureDetector:
 * onScroll feeds trackMotion, which shifts the content and reselects whichever child is nearest
 * the centre, while onFling and onSingleTapUp call moveTo. settle then animates the remaining
 * offset back to zero through the Scroller and the mAnimator runnable. Every change ends in
 * layoutChildren, which reuses children still on screen by position and asks the adapter for the
 * rest, and an adapter change sets mDataChanged so the next layout discards every child.
 */
package com.solletia.kuaiwan.ui.view.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.solletia.kuaiwan.R;

/**
 * 横向滑动列表：子项从左到右依次排列，间距为 spacing，选中项居中显示，
 * 未选中的子项按 unselectedAlpha 绘制。拖动可滚动，快速滑动切换到相邻项，
 * 点击子项将其选中并触发 OnItemClickListener。
 * 只创建可见范围内的子项；convertView 总是传 null（适配器不会复用旧视图）。
 */
public class MyGallery extends MyAdapterView<SpinnerAdapter> {
	/**
	 * Delay in ms between animation frames, about 60 frames a second.
	 */
	private static final int FRAME_DELAY = 16;

	private SpinnerAdapter mAdapter;
	private DataSetObserver mObserver;
	private int mItemCount;
	private int mSelected = INVALID_POSITION;
	/**
	 * Adapter position of getChildAt(0); children are kept in position order, so child i shows
	 * position mFirstPosition + i.
	 */
	private int mFirstPosition;
	/** 选中项中心相对于控件中心的水平偏移(px)，正数表示内容右移 */
	private int mOffset;
	private boolean mDataChanged;

	private int mSpacing;
	private float mUnselectedAlpha = 1f;
	private int mGravity = Gravity.CENTER_VERTICAL;
	private int mAnimationDuration = 400;

	/** onMeasure 时为测量高度而创建、尚未加入的子项 */
	private View mScrap;
	private int mScrapPos = INVALID_POSITION;
	/**
	 * Children from the previous layout, keyed by adapter position, filled and drained within one
	 * layoutChildren call.
	 */
	private final SparseArray<View> mOld = new SparseArray<View>();

	private GestureDetector mGesture;
	private Scroller mScroller;
	private int mLastAnimX;
	private boolean mDragging;
	private float mDragRemainder;
	private int mDownSelected;

	private final Runnable mAnimator = new Runnable() {
		@Override
		public void run() {
			// Each frame passes only the change since the previous frame, so the trackMotion calls
			// add up to the whole distance given to the Scroller.
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				trackMotion(x - mLastAnimX);
				mLastAnimX = x;
				if (!mScroller.isFinished()) {
					postDelayed(this, FRAME_DELAY);
				}
			}
		}
	};

	public MyGallery(Context context) {
		this(context, null);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyGallery, defStyle, 0);
			mGravity = a.getInt(R.styleable.MyGallery_gravity, mGravity);
			mAnimationDuration = a.getInt(R.styleable.MyGallery_animationDuration, mAnimationDuration);
			mSpacing = a.getDimensionPixelOffset(R.styleable.MyGallery_spacing, 0);
			mUnselectedAlpha = a.getFloat(R.styleable.MyGallery_unselectedAlpha, 1f);
			a.recycle();
		}
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureListener());
		mGesture.setIsLongpressEnabled(false);
		// 通过静态变换给未选中项设置透明度
		setStaticTransformationsEnabled(true);
	}

	// ---------------------------- 属性 ----------------------------

	public void setSpacing(int spacing) { mSpacing = spacing; requestLayout(); }
	public int getSpacing() { return mSpacing; }
	public void setUnselectedAlpha(float alpha) { mUnselectedAlpha = alpha; invalidate(); }
	public float getUnselectedAlpha() { return mUnselectedAlpha; }
	public void setGravity(int gravity) { mGravity = gravity; requestLayout(); }
	public int getGravity() { return mGravity; }
	public void setAnimationDuration(int duration) { mAnimationDuration = duration; }
	public int getAnimationDuration() { return mAnimationDuration; }

	// ---------------------------- 适配器与选中项 ----------------------------

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null && mObserver != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		stopAnimation();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mOffset = 0;
		mScrap = null;
		mItemCount = adapter == null ? 0 : adapter.getCount();
		if (adapter != null) {
			if (mObserver == null) {
				mObserver = new DataSetObserver() {
					@Override
					public void onChanged() { dataChanged(); }
					@Override
					public void onInvalidated() { dataChanged(); }
				};
			}
			adapter.registerDataSetObserver(mObserver);
		}
		// Reset first so that select(0) below counts as a change and notifies the
		// OnItemSelectedListener.
		mSelected = INVALID_POSITION;
		select(mItemCount > 0 ? 0 : INVALID_POSITION);
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	/** 数据变化：重新取得所有子项并重新布局，选中位置限制在有效范围内 */
	private void dataChanged() {
		mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
		mDataChanged = true;
		mScrap = null;
		if (mItemCount == 0) {
			mOffset = 0;
			select(INVALID_POSITION);
		} else if (mSelected >= mItemCount) {
			mOffset = 0;
			select(mItemCount - 1);
		} else if (mSelected < 0) {
			select(0);
		}
		requestLayout();
		invalidate();
	}

	/** 选中 position 并将其居中（无动画），越界时忽略 */
	@Override
	public void setSelection(int position) {
		if (position < 0 || position >= mItemCount) {
			return;
		}
		stopAnimation();
		mOffset = 0;
		select(position);
		// Lays out at once when the view already has a width, so getSelectedView is current
		// immediately; with zero width layoutChildren returns early and onLayout does the work.
		layoutChildren(false);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int index = mSelected - mFirstPosition;
		return (mSelected >= 0 && index >= 0 && index < getChildCount()) ? getChildAt(index) : null;
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelected;
	}

	@Override
	public long getSelectedItemId() {
		return (mAdapter != null && mSelected >= 0) ? mAdapter.getItemId(mSelected) : INVALID_ROW_ID;
	}

	@Override
	public int getCount() {
		return mItemCount;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	public int getPositionForView(View view) {
		View v = view;
		ViewParent p;
		// Climbs from any descendant to the direct child of this gallery; a view outside it ends
		// as null and yields INVALID_POSITION.
		while (v != null && (p = v.getParent()) != this) {
			v = p instanceof View ? (View) p : null;
		}
		int index = v == null ? -1 : indexOfChild(v);
		return index < 0 ? INVALID_POSITION : mFirstPosition + index;
	}

	/** 修改选中位置，变化时通知 OnItemSelectedListener */
	private void select(int position) {
		if (position == mSelected) {
			return;
		}
		mSelected = position;
		OnItemSelectedListener l = getOnItemSelectedListener();
		if (l != null) {
			if (position >= 0) {
				// getSelectedView reads the current children, so the view passed is null when the
				// new position is not laid out yet.
				l.onItemSelected(this, getSelectedView(), position, mAdapter.getItemId(position));
			} else {
				l.onNothingSelected(this);
			}
		}
	}

	// ---------------------------- 测量与布局 ----------------------------

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padH = getPaddingLeft() + getPaddingRight();
		int padV = getPaddingTop() + getPaddingBottom();
		int childW = 0, childH = 0;
		// 高度取选中项的高度
		View v = mDataChanged ? null : getSelectedView();
		if (v == null && mSelected >= 0 && mSelected < mItemCount) {
			if (mScrap == null || mScrapPos != mSelected) {
				// The view is kept in mScrap and addItem uses it for the same position, so the
				// adapter is not asked twice for it.
				mScrap = mAdapter.getView(mSelected, null, this);
				mScrapPos = mSelected;
			}
			v = mScrap;
		}
		if (v != null) {
			ViewGroup.LayoutParams lp = params(v);
			v.measure(getChildMeasureSpec(widthMeasureSpec, padH, lp.width),
					getChildMeasureSpec(heightMeasureSpec, padV, lp.height));
			childW = v.getMeasuredWidth();
			childH = v.getMeasuredHeight();
		}
		// Any width spec except UNSPECIFIED takes its full size, so AT_MOST fills the available
		// width rather than wrapping the item.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? childW + padH : MeasureSpec.getSize(widthMeasureSpec);
		int h = resolveSize(Math.max(childH + padV, getSuggestedMinimumHeight()), heightMeasureSpec);
		setMeasuredDimension(Math.max(w, getSuggestedMinimumWidth()), h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutChildren(true);
	}

	private int centerX() {
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	/**
	 * 以选中项为中心向两侧排列子项，直到填满可见区域。
	 * 仍可见的旧子项原样复用，其余移除；remeasure 为 true 时重新测量所有子项。
	 */
	private void layoutChildren(boolean remeasure) {
		if (mAdapter == null || mItemCount <= 0 || mSelected < 0) {
			if (getChildCount() > 0) {
				removeAllViewsInLayout();
				invalidate();
			}
			mFirstPosition = 0;
			mDataChanged = false;
			return;
		}
		if (getWidth() == 0) {
			return; // 尚未布局，等待 onLayout
		}
		mOld.clear();
		if (mDataChanged) {
			// Positions may now map to different items, so nothing is reused.
			removeAllViewsInLayout();
			mDataChanged = false;
		} else {
			for (int i = 0; i < getChildCount(); i++) {
				mOld.put(mFirstPosition + i, getChildAt(i));
			}
			// Detaching keeps the views alive so addItem can reattach those still needed without
			// rebuilding them.
			detachAllViewsFromParent();
		}

		View sel = addItem(mSelected, false, remeasure);
		// Example: width 480 without padding, a 100 px selected item and mOffset 0 give left 190,
		// so the item spans 190 to 290 around the centre 240.
		int left = centerX() - sel.getMeasuredWidth() / 2 + mOffset;
		place(sel, left);
		mFirstPosition = mSelected;
		// 左侧
		for (int p = mSelected - 1, x = left - mSpacing; p >= 0 && x > getPaddingLeft(); p--) {
			View v = addItem(p, true, remeasure);
			x -= v.getMeasuredWidth();
			place(v, x);
			x -= mSpacing;
			mFirstPosition = p;
		}
		// 右侧
		int limit = getWidth() - getPaddingRight();
		for (int p = mSelected + 1, x = sel.getRight() + mSpacing; p < mItemCount && x < limit; p++) {
			View v = addItem(p, false, remeasure);
			place(v, x);
			x += v.getMeasuredWidth() + mSpacing;
		}
		// Whatever was not reattached has scrolled out of view and is removed for good.
		for (int i = 0; i < mOld.size(); i++) {
			removeDetachedView(mOld.valueAt(i), false);
		}
		mOld.clear();
		mScrap = null;
		invalidate();
	}

	/** 取得 position 的子项（复用旧子项或向适配器申请），加到最前或最后 */
	private View addItem(int position, boolean front, boolean remeasure) {
		// Items left of the selection are inserted at index 0, keeping child order equal to
		// position order.
		int index = front ? 0 : -1;
		View v = mOld.get(position);
		if (v != null) {
			mOld.remove(position);
			attachViewToParent(v, index, params(v));
			// Reused views are measured again only on a full layout pass or when they requested
			// layout themselves.
			if (remeasure || v.isLayoutRequested()) {
				measureItem(v);
			}
		} else {
			v = (mScrap != null && mScrapPos == position) ? mScrap : mAdapter.getView(position, null, this);
			if (v == mScrap) {
				mScrap = null;
			}
			addViewInLayout(v, index, params(v), true);
			measureItem(v);
		}
		v.setSelected(position == mSelected);
		return v;
	}

	private ViewGroup.LayoutParams params(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		return lp != null ? lp : generateDefaultLayoutParams();
	}

	private void measureItem(View v) {
		ViewGroup.LayoutParams lp = params(v);
		v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
						getPaddingLeft() + getPaddingRight(), lp.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY),
						getPaddingTop() + getPaddingBottom(), lp.height));
	}

	/** 按 gravity 确定纵向位置 */
	private void place(View v, int left) {
		int w = v.getMeasuredWidth(), h = v.getMeasuredHeight(), top;
		switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				top = getPaddingTop();
				break;
			case Gravity.BOTTOM:
				top = getHeight() - getPaddingBottom() - h;
				break;
			default:
				top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
				break;
		}
		v.layout(left, top, left + w, top + h);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		// Returning false applies no transformation, so the selected item, and every item when
		// unselectedAlpha is 1 or more, draws unchanged.
		if (mUnselectedAlpha >= 1f || child == getSelectedView()) {
			return false;
		}
		t.clear();
		t.setAlpha(mUnselectedAlpha);
		return true;
	}

	// ---------------------------- 滚动 ----------------------------

	/** 内容平移 dx，并把离中心最近的子项设为选中项；首尾项不能越过中心 */
	private void trackMotion(int dx) {
		// Example: items 100 px wide, spacing 20, centre 240, a drag of 70 px to the left: the
		// selected item's centre moves to 170 and the next one's to 290, which is nearer, so it
		// becomes selected with mOffset 50 and is laid out 50 px right of the centre.
		mOffset += dx;
		layoutChildren(false);
		int c = centerX(), best = -1, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int d = Math.abs((v.getLeft() + v.getRight()) / 2 - c);
			if (d < bestDist) {
				bestDist = d;
				best = i;
			}
		}
		if (best >= 0 && mFirstPosition + best != mSelected) {
			View v = getChildAt(best);
			mOffset = (v.getLeft() + v.getRight()) / 2 - c;
			select(mFirstPosition + best);
		}
		// The first item may not move right of the centre nor the last item left of it; the clamp
		// happens before the final layout.
		if ((mSelected == 0 && mOffset > 0) || (mSelected == mItemCount - 1 && mOffset < 0)) {
			mOffset = 0;
		}
		layoutChildren(false);
	}

	/** 选中 position 并以动画滚动到中心 */
	private void moveTo(int position) {
		position = Math.max(0, Math.min(mItemCount - 1, position));
		int index = position - mFirstPosition;
		// When the target is on screen, the offset becomes its current distance from the centre,
		// so selecting it causes no jump and settle animates it in; otherwise it snaps straight to
		// the centre.
		if (index >= 0 && index < getChildCount()) {
			View v = getChildAt(index);
			mOffset = (v.getLeft() + v.getRight()) / 2 - centerX();
		} else if (position != mSelected) {
			mOffset = 0;
		}
		select(position);
		layoutChildren(false);
		settle();
	}

	/** 将当前选中项动画回到中心 */
	private void settle() {
		removeCallbacks(mAnimator);
		if (mOffset == 0) {
			return;
		}
		mLastAnimX = 0;
		// The Scroller runs from 0 to -mOffset, for example to -50 for an offset of 50, and
		// mAnimator feeds each step to trackMotion until the offset reaches 0.
		mScroller.startScroll(0, 0, -mOffset, 0, mAnimationDuration);
		post(mAnimator);
	}

	private void stopAnimation() {
		removeCallbacks(mAnimator);
		mScroller.forceFinished(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mOffset != 0) { // 动画在移除时被中断，重新居中
			mOffset = 0;
			requestLayout();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	// ---------------------------- 触摸 ----------------------------

	/** 有数据时拦截所有触摸事件，由本控件统一处理拖动与点击 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Claiming every event, ACTION_DOWN included, means children never receive touches; taps
		// reach them only through onSingleTapUp.
		return isEnabled() && mItemCount > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mItemCount <= 0) {
			return super.onTouchEvent(ev);
		}
		mGesture.onTouchEvent(ev);
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		// GestureDetector has already handled this UP: a fling or tap called moveTo, which starts
		// the Scroller unless the offset was already 0, so settle here only covers a plain drag
		// release.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			settle(); // 拖动结束且没有快速滑动或点击时回到中心
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			stopAnimation();
			mDragging = false;
			mDragRemainder = 0;
			// Remembered so a fling moves one item relative to where the gesture began, not to
			// where the drag has already brought the selection.
			mDownSelected = mSelected;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mDragging) {
				if (Math.abs(distanceX) < Math.abs(distanceY)) {
					return false; // 纵向滑动交给父控件
				}
				mDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			// Example: distanceX 2.6 moves -2 and keeps -0.6; a following 0.5 gives -1.1, moving
			// -1 and keeping -0.1.
			float dx = mDragRemainder - distanceX;
			mDragRemainder = dx - (int) dx; // 保留不足 1px 的移动
			trackMotion((int) dx);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (Math.abs(velocityX) < Math.abs(velocityY)) {
				return false;
			}
			// 相对按下时的选中项移动一项；拖动中已越过的不再回退
			int target = velocityX < 0 ? Math.max(mSelected, mDownSelected + 1)
					: Math.min(mSelected, mDownSelected - 1);
			// moveTo clamps to the first and last items, so a fling past either end stays there.
			moveTo(target);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int x = (int) e.getX(), y = (int) e.getY();
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
					int position = mFirstPosition + i;
					moveTo(position);
					performItemClick(v, position, mAdapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	}
}
