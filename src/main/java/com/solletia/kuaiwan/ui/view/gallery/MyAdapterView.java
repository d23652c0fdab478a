/*
 * Abstract AdapterView base that adds a second item-click listener type taking a MyAdapterView
 * parent. performItemClick runs the framework listener first and then this one, so a subclass that
 * routes taps through performItemClick reaches both.
 */
package com.solletia.kuaiwan.ui.view.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * AdapterView 的简单扩展：增加一个以 MyAdapterView 为参数的子项点击监听。
 * 系统自带的 AdapterView.OnItemClickListener 仍然可用，两者同时设置时都会被调用。
 */
public abstract class MyAdapterView<T extends Adapter> extends AdapterView<T> {

	/** 子项点击监听 */
	public interface OnItemClickListener {
		void onItemClick(MyAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mItemClickListener;

	public MyAdapterView(Context context) {
		super(context);
	}

	public MyAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 设置子项点击监听，传 null 取消 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * 触发点击：先交给父类（系统监听），再调用本类的监听。
	 * 任一监听被调用时返回 true。
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		if (mItemClickListener != null) {
			// The superclass plays the click sound and sends the accessibility event only when its
			// own listener ran, so they are emitted here only when it didn't, giving one of each
			// per click.
			if (!handled) {
				playSoundEffect(SoundEffectConstants.CLICK);
				if (view != null) {
					view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
				}
			}
			mItemClickListener.onItemClick(this, view, position, id);
			handled = true;
		}
		return handled;
	}
}
