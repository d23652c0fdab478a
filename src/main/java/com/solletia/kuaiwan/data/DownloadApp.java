/*
 * Tracks one game download and is built from an Asset or a LocalApp, both normalising the p2p URL.
 * Two entries are treated as the same download when their appIds or their non-null p2p hashes
 * match.
 */
package com.solletia.kuaiwan.data;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class DownloadApp implements Serializable {
	public int state;
	public String httpUrl;
	public String p2pUrl;
	public String fileType;
	public String downloadId;
	public String apkFilePath;
	public Drawable icon;
	public String iconUrl;
	public String appName;
	public String packageName;
	public long totalSize;
	public long currentSize;
	public String speed;
	public int speedValue;
	public String game_class = "";
	public String zip_extract_path = "";
	public String totalSizeString;
	public int appId;
	public String hash;
	public int versionCode;

	private static final long serialVersionUID = -4197603559557143330L;

	public DownloadApp() {

	}

	public DownloadApp(Asset app) {
		appId = app.appId;
		httpUrl = app.httpUrl;
		
		p2pUrl = app.p2pUrl;
		// A trailing ".rar|" becomes "|", so "x.rar|" turns into "x|".
		if(p2pUrl.endsWith(".rar|")){
			p2pUrl = p2pUrl.substring(0, p2pUrl.length()-5);
			p2pUrl += "|";
		}
		
		appName = app.appName;
		iconUrl = app.iconUrl;
		game_class = app.game_class;
		zip_extract_path = app.zip_extract_path;
		packageName = app.pkgName;
		totalSizeString = app.size;
		versionCode = app.versionCode;
		state = app.state;

		// A non-empty p2pUrl needs at least two '|' characters, or the second substring gets index
		// -1 and throws; an empty one leaves hash null.
		if (p2pUrl.length() > 0) {

			// the hash is the text between the first and the second '|'
			int separatorIndex = p2pUrl.indexOf("|");
			// For "p2p|AB12|game.zip|", the first cut gives "AB12|game.zip|" and the second cut
			// gives "AB12".
			hash = p2pUrl.substring(separatorIndex + 1);

			separatorIndex = hash.indexOf("|");
			hash = hash.substring(0, separatorIndex);
		}

	}

	/**
	 * No hash is computed on this path, so such objects compare equal only by appId.
	 */
	public DownloadApp(LocalApp localApp) {
		appId = localApp.id;
		p2pUrl = localApp.appUrl;
		if(p2pUrl.endsWith(".rar|")){
			p2pUrl = p2pUrl.substring(0, p2pUrl.length()-5);
			p2pUrl += "|";
		}
		appName = localApp.appName;
		icon = localApp.icon;
		packageName = localApp.packageName;

		totalSizeString = localApp.apkSize;
		versionCode = localApp.versionCode;
	}

	/**
	 * Carries only the five fields needed to identify and install the game; name, URLs and size
	 * are not copied.
	 */
	public Asset toAsset() {
		Asset app = new Asset();
		app.appId = appId;
		app.pkgName = packageName;
		app.versionCode = versionCode;
		app.game_class = game_class;
		app.zip_extract_path = zip_extract_path;

		return app;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if(o instanceof DownloadApp){
			DownloadApp downloadApp = (DownloadApp) o;
			// Two entries with different ids still match when both hashes are set and equal.
			return (appId == downloadApp.appId|| (hash!=null&&downloadApp.hash!=null&&hash.equals(downloadApp.hash)));
		}
		return false;
	}
}
