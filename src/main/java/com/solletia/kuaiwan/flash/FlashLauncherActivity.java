/*
 * Launches a downloaded flash game through FlashUtils by its appId, then finishes so that no
 * launcher screen stays behind.
 */
package com.solletia.kuaiwan.flash;

import com.solletia.kuaiwan.data.DownloadApp;

public class FlashLauncherActivity extends GameLauncherBaseActivity {

	@Override
	protected void startGame(DownloadApp downloadApp) {
		// The swf is kept under the game's id, so the config and player are looked up by it too.
		FlashUtils.startFlashGame(this, downloadApp.appId + "");
		finish();
	}
}
