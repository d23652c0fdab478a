/*
 * Answers connectivity questions from the ConnectivityManager's active network.
 */
package com.solletia.kuaiwan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solletia.kuaiwan.constants.Config;

/**
 * 网络状态, read through the current screen's context.
 */
public class KWNetUtils {

	/** Whether any network is connected. */
	public static boolean netIsValiable() {
		// With no active network, both checks return false.
		NetworkInfo info = manager().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether the connected network is wifi. */
	public static boolean wiFiIsValiable() {
		NetworkInfo info = manager().getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Reads Config.currentContext, so a screen must have set it before any call, or this throws
	 * NullPointerException.
	 */
	private static ConnectivityManager manager() {
		return (ConnectivityManager) Config.currentContext.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
