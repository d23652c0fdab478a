/*
 * Shared helper that shows a short custom-layout toast near the bottom of the screen and reuses a
 * single Toast object. Each getInstance call replaces the stored context, so show uses the latest
 * caller's context.
 */
package com.solletia.kuaiwan.flash;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.R;

public class NToastUtil {
	private static NToastUtil mNToastUtil = null;
	private Context mContext;
	private Toast toast = null;

	private NToastUtil() {

	}

	public static NToastUtil getInstance(Context context) {
		if (mNToastUtil == null) {
			mNToastUtil = new NToastUtil();

		}
		// The context is overwritten on every call, including when the instance already exists.
		mNToastUtil.mContext = context;
		return mNToastUtil;
	}
	
	public void show(int rId) {
		show(mContext.getString(rId));
	}

	private void show(String content) {

		View layout = LayoutInflater.from(mContext).inflate(R.layout.toast,
				null);

		TextView tv = (TextView) layout.findViewById(R.id.toast_content);
		tv.setText(content);

		if (toast == null) {
			toast = new Toast(mContext);
		}
		
		// Cancels any toast still showing before the same object is given new text and shown
		// again.
		toast.cancel();
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		int yoffset = (int) (mContext.getResources().getDimension(
				R.dimen.personal_toast_yoffset));
		toast.setGravity(Gravity.BOTTOM, 0, yoffset);
		// new Handler() binds to the calling thread's looper, so show must run on a thread that
		// has one. The toast appears 20 ms later.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				toast.show();
			}
		}, 20);
	}

}
