/*
 * Opens the system installer for an apk file path or the uninstall screen for a package name; both
 * build an implicit intent flagged with FLAG_ACTIVITY_NEW_TASK, so any Context can launch it.
 */
package com.solletia.kuaiwan.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 安装和卸载: hands the apk or the package to the system installer.
 */
public class AppInstallUtil {

	public static void install(Context context, String apkFilePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The context need not be an Activity, so the installer gets a task of its own.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkFilePath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void uninstall(Context context, String packageName) {
		// ACTION_DELETE takes its target as a package: URI followed by the package name.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
