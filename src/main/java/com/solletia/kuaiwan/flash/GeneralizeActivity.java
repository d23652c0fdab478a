package com.solletia.kuaiwan.flash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solletia.kuaiwan.TabMainActivity;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.player.util.DownloadTaskManager;

import org.json.JSONException;

/**
 * Activity with no layout of its own. It parses the "gameinfo" extra and then installs the
 * matching emulator, starts the launcher, or opens the main tab. It finishes once gameinfo is
 * parsed or found malformed.
 */
public class GeneralizeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.currentContext = this;
		// Started from another app, the splash has not filled in the screen the players scale to.
		Config.DEVICE_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		Config.DEVICE_WITHD = getResources().getDisplayMetrics().widthPixels;
		initP2p();
		String gameinfo = getIntent().getStringExtra("gameinfo");
		Asset data = new Asset();
		try {
			// getJSONObject returns an empty object when "data" is missing, so only malformed
			// gameinfo reaches the catch.
			NJsonObject nJsonObject = new NJsonObject(gameinfo);
			data.setGameAllInfos(nJsonObject.getJSONObject("data"));
			DownloadApp dApp = new DownloadApp(data);
			
			// "flash" is checked before "rom". A class matching neither just finishes.
			if (dApp.game_class.contains("flash")) {
				if (FlashUtils.isFlashEmulatorFileExsit()) {
					LogUtil.e("aa", "GeneralizeActivity onCreate");
					AppInstallUtil.install(this, Config.SDCARD_PATH_FLASH_ION);
				} else {
					if (FlashUtils.isFlashEmulatorExsit(this)) {
						FlashUtils.startFlashLauncherActivity(this, dApp);
					} else {
						Intent intent = new Intent(this, TabMainActivity.class);
						// flash_rom_tab picks which tab TabMainActivity shows: 0 for flash, 1 for
						// rom.
						TabMainActivity.flash_rom_tab = 0;
						startActivity(intent);
					}
				}
			} else if (dApp.game_class.contains("rom")) {
				if (RomUtils.isRomEmulatorFileExsit()) {
					AppInstallUtil.install(this, Config.SDCARD_PATH_ROM_EMULATOR);
				} else {
					if (RomUtils.isRomEmulatorExsit(this)) {
						RomUtils.startRomLauncherActivity(this, dApp);
					} else {
						Intent intent = new Intent(this, TabMainActivity.class);
						TabMainActivity.flash_rom_tab = 1;
						startActivity(intent);
					}
				}
			}
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
		}

	}

	/**
	 * Download manager setup runs off the main thread and is skipped once IS_INIT is set.
	 */
	public static void initP2p() {
		new Thread() {

			@Override
			public void run() {
				if (!DownloadTaskManager.IS_INIT) {
					DownloadTaskManager.getInstance().init(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD);
				}
			}

		}.start();
	}

}
