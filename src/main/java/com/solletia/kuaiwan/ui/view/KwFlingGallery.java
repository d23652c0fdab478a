/*
 * Turns each fling on a Gallery into a one-item step made through simulated d-pad key presses, and
 * reports each step to an optional FlingListener. onFling tests the drag between its two events
 * against a 50 px threshold, steps back or forward, then reports the selected position. A forward
 * fling from the last item also calls onFling before the step.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 重写 Gallery 的 onFling 方法和键盘事件，支持快速滑动方式来选中 Item。
 */
public class KwFlingGallery extends Gallery {
	private FlingListener listener = null;
	public interface FlingListener {
		public void onFling();

		public void onSelectedPostion(int position);
	}

	public KwFlingGallery(Context context) {
		super(context);
	}

	public KwFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KwFlingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFlingListener(FlingListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The back-step tests run first, so a drag that meets both, such as dx +60 and dy +60,
		// steps back.
		if (isScrollingLeft(e1, e2) || isScrollingDown(e1, e2)) {
			preview();
		} else if (isScrollingRight(e1, e2) || isScrollingUp(e1, e2)) {
			if (listener != null
					&& getSelectedItemPosition() == getAdapter().getCount() - 1) {
				listener.onFling();
			}
			next();
		}
		if (listener != null) {
			listener.onSelectedPostion(getSelectedItemPosition());
		}
		// super.onFling is never called, so the Gallery makes no free scroll and only the key step
		// moves it.
		return false;
	}
	
	public void preview() {
		// The event is passed as null.
		onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
	}
	
	public void next() {
		onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
	}

	/**
	 * Always reports the key event as handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		return true;
	}

	/**
	 * A drag of exactly 50 px counts in neither direction.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
	    return e2.getX() - e1.getX() > 50;
	}

	private boolean isScrollingRight(MotionEvent e1, MotionEvent e2) {
	    return e2.getX() - e1.getX() < -50;
	}
	private boolean isScrollingUp(MotionEvent e1, MotionEvent e2) {
	    return e2.getY() - e1.getY() > 50;
	}
	private boolean isScrollingDown(MotionEvent e1, MotionEvent e2) {
	    return e2.getY() - e1.getY() < -50;
	}
}
