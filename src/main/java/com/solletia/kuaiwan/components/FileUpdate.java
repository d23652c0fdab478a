/*
 * Lists the user-installed packages through PackageManager and compares them with versions
 * supplied by the server to find apps that have updates. getLocalAppList fills localAppList on a
 * background thread and sends message 4116 to the given handler when done. getUpdateLocalList must
 * run after that message, because it reads localAppList and then clears it. The lookups by package
 * name build a single LocalApp or icon on demand and return null when the package is not
 * installed. One instance is shared through getInstance.
 */
package com.solletia.kuaiwan.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUpdate {

	private static FileUpdate mInstance = null;

	private Context mContext;

	private static final Object mSyncObject = new Object();

	public ArrayList<LocalApp> needUpdateLocalAppList = null;

	public ArrayList<LocalApp> localAppList = null;

	private FileUpdate(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * The context from the first call is kept, and contexts passed in later calls are ignored.
	 */
	public static FileUpdate getInstance(Context ctx) {
		synchronized (mSyncObject) {
			if (mInstance != null) {
				return mInstance;
			}

			mInstance = new FileUpdate(ctx);
		}

		return mInstance;
	}

	public void getLocalAppList(final Handler handler) {
		new Thread() {

			public void run() {
				List<PackageInfo> packageList = mContext.getPackageManager()
						.getInstalledPackages(0);

				// The list is replaced before the loop fills it, so readers may see it partly
				// filled until 4116 arrives.
				localAppList = new ArrayList<LocalApp>();

				for (PackageInfo pkgInfo : packageList) {
					// Packages flagged FLAG_SYSTEM are left out.
					if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

						LocalApp app = new LocalApp();
						app.appName = pkgInfo.applicationInfo.loadLabel(
								mContext.getPackageManager()).toString();
						app.packageName = pkgInfo.packageName;
						app.versionName = pkgInfo.versionName;

						// The size is the length of the installed package file at publicSourceDir,
						// formatted for display.
						File file = new File(pkgInfo.applicationInfo.publicSourceDir);
						app.apkSize = FileUtils.formateFileSize(file.length());
						app.versionCode = pkgInfo.versionCode;
						app.icon = pkgInfo.applicationInfo.loadIcon(mContext
								.getPackageManager());

						localAppList.add(app);
					}

				}

				// The message carries no data; the receiver reads localAppList.
				Message msg = handler.obtainMessage();
				msg.what = 4116;
				msg.sendToTarget();

			}
		}.start();

	}

	public LocalApp getPackageInfoByPkgName(String packageName) {
		PackageInfo pkgInfo;
		LocalApp app = null;
		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(packageName,
					0);

			// Unlike the scanned list entries, versionName is not filled here.
			app = new LocalApp();

			app.appName = pkgInfo.applicationInfo.loadLabel(
					mContext.getPackageManager()).toString();
			app.packageName = pkgInfo.packageName;
			app.icon = pkgInfo.applicationInfo.loadIcon(mContext
					.getPackageManager());
			File file = new File(pkgInfo.applicationInfo.publicSourceDir);
			app.apkSize = FileUtils.formateFileSize(file.length());
			app.versionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			app = null;
		}

		return app;
	}

	public LocalApp getPackageInfoByPkgNameAndVersionCode(String packageName,
			int versionCode) {
		PackageInfo pkgInfo;
		LocalApp app = null;
		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(packageName,
					0);

			// Returns null when the installed versionCode differs from the one asked for.
			if (versionCode == pkgInfo.versionCode) {
				app = new LocalApp();

				app.appName = pkgInfo.applicationInfo.loadLabel(
						mContext.getPackageManager()).toString();
				app.packageName = pkgInfo.packageName;
				app.icon = pkgInfo.applicationInfo.loadIcon(mContext
						.getPackageManager());
				File file = new File(pkgInfo.applicationInfo.publicSourceDir);
				app.apkSize = FileUtils.formateFileSize(file.length());
				app.versionCode = pkgInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			app = null;
		}

		return app;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public Drawable getIconByPkgName(String packageName) {
		Drawable drawable = null;

		try {
			PackageInfo pkgInfo = mContext.getPackageManager()
					.getPackageInfo(packageName, 0);
			drawable = pkgInfo.applicationInfo.loadIcon(mContext
					.getPackageManager());
		} catch (PackageManager.NameNotFoundException e) {
		}

		return drawable;
	}

	public ArrayList<LocalApp> getUpdateLocalList(
			ArrayList<LocalApp> mWebLocalApp) {
		
		// 需要升级的应用列表
		ArrayList<LocalApp> appList = new ArrayList<LocalApp>();

		if (null != localAppList) {
			for (LocalApp local : localAppList) {
				LocalApp upDateApp = null;
				// Picks the highest server versionCode above the installed one. For example,
				// installed 3 with server entries 4 and 6 picks 6.
				for (LocalApp web : mWebLocalApp) {
					if (web.packageName.equals(local.packageName)
							&& (web.versionCode > local.versionCode)) {

						if (upDateApp == null) {
							upDateApp = web;
						} else if (upDateApp.versionCode < web.versionCode) { // 找出最新版本
							upDateApp = web;
						}
					}
				}

				// The local entry itself is overwritten with the server's version, URL and id,
				// then added to the result.
				if (null != upDateApp) {
					local.versionName = upDateApp.versionName;
					local.versionCode = upDateApp.versionCode;
					local.appUrl = upDateApp.appUrl;
					local.id = upDateApp.id;
					appList.add(local);
				}
			}
		}
		// Cleared after use, so a later call without a new scan returns an empty list.
		localAppList = null;
		return appList;
	}

	public void setUpdateAppList(ArrayList<LocalApp> localAppList) {
		needUpdateLocalAppList = localAppList;
	}
}
