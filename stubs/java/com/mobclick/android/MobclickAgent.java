package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's agent: the app reports screen resumes, pauses and crashes to
 * it. Nothing is recorded or sent anywhere.
 */
public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
