/*
 * Describes a game installed on the device and converts it to an Asset.
 */
package com.solletia.kuaiwan.data;

import android.graphics.drawable.Drawable;

public class LocalApp {
	public int id;
	public String appName;
	public String packageName;
	public String versionName;
	public String apkSize;
	public String appUrl;
	public Drawable icon;
	public int state;
	public int versionCode;
	public boolean locationSDSard = false;
	/**
	 * Returns only appName.
	 */
	public String toString() {
		return appName;
	}
	
	/**
	 * game_class is always "apk" here, whatever the installed game's kind, and the other Asset
	 * fields stay at their defaults.
	 */
	public Asset toAsset(){
		Asset app = new Asset();
		app.appId = id;
		app.pkgName = packageName;
		app.versionCode = versionCode;
		app.game_class = "apk";
		return app;
	}
}
