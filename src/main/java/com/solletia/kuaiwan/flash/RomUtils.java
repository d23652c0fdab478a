/*
 * Applies the PSP launch flow to ROM games: an outdated or missing emulator with an installer file
 * present gets installed, an installed emulator launches the game, and otherwise the emulator is
 * downloaded. Before each launch, the downloaded ROM file is copied into the emulator's ROM
 * directory with ".rom" replaced by ".zip", and the emulator is started with that name. Each
 * launch is reported through StatisticUtils.
 */
package com.solletia.kuaiwan.flash;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.player.util.DownloadTaskManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class RomUtils {

	/**
	 * Deletes the installer file first when the installed emulator is current. For example,
	 * romName "game.rom" copies "game.rom" from the download directory to "game.zip" in the ROM
	 * directory and passes "game.zip" as "rom_name".
	 */
	public static void startRomEmulator(Context context, String romName,String game_id) {
		RomUtils.deleteUpdateFile(context);
		
		String su_rom_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + romName;
		String sdcard_rom_path = Config.SDCARD_PATH_ROM + romName.replace(".rom", ".zip");
		
		File romFile = new File(sdcard_rom_path);
		// The copy happens only when the ".zip" is absent, so an existing copy is reused. A failed
		// copy is only logged, and the emulator is still started.
		if (!romFile.exists()) {
			try {
				FileUtils.copyFile(new File(su_rom_path), new File(sdcard_rom_path));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent();
		ComponentName comp = new ComponentName(
				"com.seleuco.mame4all",
				"com.seleuco.mame4all.MAME4all");
		intent.setComponent(comp);
		intent.putExtra("rom_name", romName.replace(".rom", ".zip"));
		intent.putExtra("is_tv_version", false);
		
		context.startActivity(intent);
		
		// The version lookup and post run after the launch. Any exception, including a missing
		// package, is caught and only the statistics are skipped.
		try {
			int versionCode = context.getPackageManager()
					.getPackageInfo("com.seleuco.mame4all", 0).versionCode;
			JSONObject json = new JSONObject();
			json.put("doc_type", "EmulatorGameStart");
			json.put("game_id", game_id + "");
			json.put("emulator_type", "rom");
			json.put("emulator_version", versionCode);
			
			StatisticUtils.executeHttpPost(json.toString());
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Follows the same install, launch or download order as PspUtils.startGame. With the emulator
	 * installed it launches directly and leaves the file copy to startRomEmulator.
	 */
	public static void startGame(final Context context, String romName, String game_id){
		
		if (isRomEmulatorFileExsit() && !isLatestVerison(context)) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_ROM_EMULATOR);
		} else if (isRomEmulatorExsit(context)) {
			startRomEmulator(context, romName ,game_id);
		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_rom);
			downloadEmulator(context);
		}
	}

	/**
	 * Uses the same one-second polling as PspUtils: once DownloadTaskManager reports IS_INIT, the
	 * emulator entry goes to DownloadService and its callbacks are ignored.
	 */
	public static void downloadEmulator(final Context context) {
		final DownloadApp romApp = new DownloadApp();
		romApp.appId = -1;
		romApp.appName = "Mame模拟器";
		romApp.p2pUrl = Config.ROM_EMULATOR_P2P_URL;
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if(DownloadTaskManager.getInstance().IS_INIT){
					timer.cancel();
					KuaiWanApplication application = (KuaiWanApplication) context.getApplicationContext();
					DownloadService downloadService = application.getDownloadService();
					downloadService.startDownload(romApp, new DownloadService.AppDownloadCallBackListener() {
						
						@Override
						public void appStateChanged(String tag, int state) {
							
						}
					},false);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * The ROM file name comes from the p2p URL, and whether that file is in the download directory
	 * decides between launching now and opening RomLauncherActivity to download it. The Wi‑Fi-only
	 * setting can stop either download with a dialog, and context must then be an Activity for the
	 * cast.
	 */
	public static void startRomLauncherActivity(Context context, DownloadApp downloadApp) {
		if (isRomEmulatorFileExsit() && !isLatestVerison(context)) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_ROM_EMULATOR);
		} else if (isRomEmulatorExsit(context)) {
			String romName = com.solletia.kuaiwan.utils.FileUtils.getFileNameFromP2pUrl(downloadApp.p2pUrl);
			String filePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + romName;
			
			if (filePath != null && new File(filePath).exists()) {
				RomUtils.startRomEmulator(context, romName , downloadApp.appId + "");
			} else {
				if(KuaiWanPrefs.getInstance(context).getBooleanValueForSetting("only_wifi_download")){
					if(!KWNetUtils.wiFiIsValiable()){
						Context activityInstance = ((Activity)context).isChild() ? ((Activity)context).getParent() : context;
						new SystemMsgDialogThreeButton(activityInstance).show();
						return;
					}
				}
				
				Intent intent = new Intent(context, RomLauncherActivity.class);
				intent.putExtra("downloadApp", downloadApp);
				context.startActivity(intent);
			}
		} else {
			if(KuaiWanPrefs.getInstance(context).getBooleanValueForSetting("only_wifi_download")){
				if(!KWNetUtils.wiFiIsValiable()){
					Context activityInstance = ((Activity)context).isChild() ? ((Activity)context).getParent() : context;
					new SystemMsgDialogThreeButton(activityInstance).show();
					return;
				}
			}
			NToastUtil.getInstance(context).show(R.string.no_emulator_rom);
			downloadEmulator(context);
		}
	}

	/**
	 * Returns false when the package is missing, because versionCode stays 0 and
	 * isRomEmulatorExsit fails. Otherwise it compares the installed versionCode against
	 * Config.ROM_VERSION_CODE.
	 */
	public static boolean isLatestVerison(Context context) {
		int versionCode = 0;
		LocalApp ionLocalApp = FileUpdate.getInstance(context).getPackageInfoByPkgName("com.seleuco.mame4all");
		
		if (ionLocalApp != null) {
			versionCode = ionLocalApp.versionCode;
		}
		return isRomEmulatorExsit(context) && versionCode >= Config.ROM_VERSION_CODE;
	}

	/**
	 * Installs any present installer file without a version check, and downloads only when the
	 * file is absent.
	 */
	public static void updateEmulator(Context context) {
		if (isRomEmulatorFileExsit()) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_ROM_EMULATOR);
		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_rom);
			downloadEmulator(context);
		}
	}

	public static void deleteUpdateFile(Context context) {
		if (isLatestVerison(context)) {
			File updateRomFile = new File(Config.SDCARD_PATH_ROM_EMULATOR);
			FileUtils.deleteQuietly(updateRomFile);
		}
	}
	
	public static boolean isRomEmulatorExsit(Context context) {
		String packageName = "com.seleuco.mame4all";
		LocalApp ionLocalApp = FileUpdate.getInstance(context).getPackageInfoByPkgName(packageName);
		
		if (ionLocalApp != null) {
			return true;
		}
		return false;
	}

	public static boolean isRomEmulatorFileExsit() {
		File file = new File(Config.SDCARD_PATH_ROM_EMULATOR);
		return file.exists();
	}
	
	/**
	 * Removes both the downloaded ROM and its ".zip" copy in the ROM directory, the pair that
	 * startRomEmulator creates.
	 */
	public static void deleteRomFiles(String romName){
		String su_rom_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + romName;
		String sdcard_rom_path = Config.SDCARD_PATH_ROM + romName.replace(".rom", ".zip");
		com.solletia.kuaiwan.utils.FileUtils.deleteFile(su_rom_path);
		com.solletia.kuaiwan.utils.FileUtils.deleteFile(sdcard_rom_path);
	}
	
	/**
	 * True when the emulator is installed or its installer file is present.
	 */
	public static boolean checkButtonState(Context context){
		return (isRomEmulatorExsit(context)) || isRomEmulatorFileExsit();
	}
}
