/*
 * Starts a PSP game by looking up its file name from the app id, then finishes whether or not a
 * file was found.
 */
package com.solletia.kuaiwan.flash;

import com.solletia.kuaiwan.data.DownloadApp;

public class PspLauncherActivity extends GameLauncherBaseActivity {

	@Override
	protected void startGame(DownloadApp data) {
		String name = PspUtils.getPspGameFileName(data.appId + "");
		if (name != null) {
			PspUtils.startPspGame(this, name, data.appId + "");
		}

		finish();
	}

}
