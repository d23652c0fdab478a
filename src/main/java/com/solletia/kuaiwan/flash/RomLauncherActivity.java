/*
 * Starts the downloaded ROM game through RomUtils, taking the file name from apkFilePath, then
 * closes itself.
 */
package com.solletia.kuaiwan.flash;

import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.utils.FileUtils;

public class RomLauncherActivity extends GameLauncherBaseActivity {

	@Override
	protected void startGame(DownloadApp downloadApp) {
		String romName = FileUtils.getFileNameFromUrl(downloadApp.apkFilePath);
		RomUtils.startRomEmulator(this, romName , downloadApp.appId + "");
		finish();
	}
}
