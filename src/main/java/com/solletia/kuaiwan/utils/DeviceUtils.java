/*
 * Static helpers returning the device's ANDROID_ID, with a null result turned into an empty
 * string, and the Build.MODEL string; ANDROID_ID is queried from the settings provider on every
 * call.
 */
package com.solletia.kuaiwan.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息: the id sent as hwid and the model name sent as the terminal name.
 */
public class DeviceUtils {

	/** The device's ANDROID_ID, or "" when the system gives none. */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getDeviceName() {
		return Build.MODEL;
	}
}
