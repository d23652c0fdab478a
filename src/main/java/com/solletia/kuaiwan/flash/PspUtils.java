/*
 * Routes PSP game launches through one check order: a pending installer file for an outdated or
 * missing emulator is installed first, an installed emulator runs the game file directly, and
 * otherwise the emulator is downloaded. Game lookups build paths from the download directory plus
 * the app id, and prefer the ".cso" file over the ".iso" one. Emulator downloads wait on a polling
 * timer until the download task manager reports that it is initialised. Each launch then posts an
 * "EmulatorGameStart" statistics document through StatisticUtils.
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

/**
 * Decides whether to install, download or launch the PSP emulator package "com.solletia.kuaiwan.psp".
 * Game files are found by app id with a ".cso" or ".iso" extension.
 */
public class PspUtils {

	/**
	 * Launches the game for appid when the emulator and a game file are both present. When the
	 * emulator is installed but neither game file exists, nothing is started.
	 */
	public static void startGame(Context context, String appid){
		
		// The install branch also covers an emulator that is not installed at all, because
		// isLatestVerison returns false then. When an installer file is present and the installed
		// version is current, control falls through to the launch branch.
		if (isPspEmulatorFileExsit() && (!isLatestVerison(context))) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_PSP_ION);
		} else if (isPspEmulatorExsit(context)) {
			// Null means no ".cso" or ".iso" file exists for this id.
			String game_path = getPspGameFileName(appid);
			if(game_path != null){
				startPspGame(context, game_path,appid);
			}
		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_psp);
			downloadEmulator(context);
		}
	}
	
	/**
	 * Uses the same check order as startGame, but when the game file is missing it opens
	 * PspLauncherActivity with the DownloadApp so the game can be fetched first. Both that path
	 * and the emulator download honour the Wi‑Fi-only setting.
	 */
	public static void startPspLauncherActivity(Context context, DownloadApp downloadApp) {

		if (isPspEmulatorFileExsit() && (!isLatestVerison(context))) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_PSP_ION);
		} else if (isPspEmulatorExsit(context)) {
			// The numeric appId becomes a string by concatenation, which matches the file names
			// built by getPspGameFileName.
			if (checkPSPFileExsit(downloadApp.appId + "")) {
				String game_path = getPspGameFileName(downloadApp.appId + "");
				if(game_path != null){
					startPspGame(context, game_path,downloadApp.appId + "");
				}	
			}else{
				//game file does not exist
				if(KuaiWanPrefs.getInstance(context).getBooleanValueForSetting("only_wifi_download")){
					// When downloads are allowed only over Wi‑Fi and Wi‑Fi is unavailable, the
					// dialog replaces the launch and the method returns before any download
					// starts.
					if(!KWNetUtils.wiFiIsValiable()){
						// The dialog is shown on the parent activity, or on context itself when it
						// has none, so context must be an Activity here or the cast fails.
						Context activityInstance = ((Activity)context).isChild() ? ((Activity)context).getParent() : context;
						new SystemMsgDialogThreeButton(activityInstance).show();
						return;
					}
				}
				
				// Downloading the game file is left to PspLauncherActivity, which receives the
				// DownloadApp in the "downloadApp" extra.
				Intent intent = new Intent(context, PspLauncherActivity.class);
				intent.putExtra("downloadApp", downloadApp);
				context.startActivity(intent);
			}
		} else {
			// The Wi‑Fi check runs before the toast, so showing the dialog suppresses both the
			// toast and the emulator download. The same Activity cast rule applies.
			if(KuaiWanPrefs.getInstance(context).getBooleanValueForSetting("only_wifi_download")){
				if(!KWNetUtils.wiFiIsValiable()){
					Context activityInstance = ((Activity)context).isChild() ? ((Activity)context).getParent() : context;
					new SystemMsgDialogThreeButton(activityInstance).show();
					return;
				}
			}
			
			NToastUtil.getInstance(context).show(R.string.no_emulator_psp);
			downloadEmulator(context);
		}
	}

	/**
	 * Polls once per second, starting one second after the call, until DownloadTaskManager reports
	 * IS_INIT. It then cancels the timer and hands the emulator entry to the application's
	 * DownloadService.
	 */
	private static void downloadEmulator(final Context context) {
		final DownloadApp ionApp = new DownloadApp();
		ionApp.appId = -1;
		ionApp.appName = "Mame模拟器";
		ionApp.p2pUrl = Config.PSP_EMULATOR_P2P_URL;
		
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// run executes on the Timer's own background thread, not the UI thread.
				if(DownloadTaskManager.getInstance().IS_INIT){
					timer.cancel();
					// The application context must be a KuaiWanApplication for this cast to
					// succeed.
					KuaiWanApplication application = (KuaiWanApplication) context.getApplicationContext();
					DownloadService downloadService = application.getDownloadService();
					// The empty listener means this caller gets no progress or completion
					// callbacks.
					downloadService.startDownload(ionApp, new DownloadService.AppDownloadCallBackListener() {
						
						@Override
						public void appStateChanged(String tag, int state) {
							
						}
					},false);
				}
			}
		}, 1000, 1000);
	}

	/**
	 * True only when the emulator package is installed and its versionCode is at least
	 * Config.PSP_VERSION_CODE. A missing package leaves versionCode at 0 and also fails the
	 * installed check. For example, with PSP_VERSION_CODE 5, installed version 4 gives false and
	 * version 5 gives true.
	 */
	public static boolean isLatestVerison(Context context) {
		int versionCode = 0;
		LocalApp ionLocalApp = FileUpdate.getInstance(context).getPackageInfoByPkgName("com.solletia.kuaiwan.psp");
		
		if (ionLocalApp != null) {
			versionCode = ionLocalApp.versionCode;
		}
		return isPspEmulatorExsit(context) && versionCode >= Config.PSP_VERSION_CODE;
	}

	/**
	 * Unlike startGame, this installs any present installer file without comparing versions. It
	 * falls back to a download only when the file is absent.
	 */
	public static void updateEmulator(Context context) {
		if (isPspEmulatorFileExsit()) {
			AppInstallUtil.install(context, Config.SDCARD_PATH_PSP_ION);
		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_psp);
			downloadEmulator(context);
		}
	}

	/**
	 * Removes the downloaded installer only once the installed emulator is current, so an
	 * installer still needed for an update is kept. deleteQuietly raises no error if the file is
	 * missing or cannot be deleted.
	 */
	public static void deleteUpdateFile(Context context) {
		if (isLatestVerison(context)) {
			File updatePspFile = new File(Config.SDCARD_PATH_PSP_ION);
			FileUtils.deleteQuietly(updatePspFile);
		}
	}
	
	
	/**
	 * Checks for the installed package through FileUpdate's lookup; a null LocalApp means the
	 * emulator is not installed.
	 */
	public static boolean isPspEmulatorExsit(Context context) {
		LocalApp ionLocalApp = FileUpdate.getInstance(context).getPackageInfoByPkgName("com.solletia.kuaiwan.psp");
		return ionLocalApp != null;
	}

	/**
	 * Checks only that the installer file is on storage, not that it is complete.
	 */
	public static boolean isPspEmulatorFileExsit() {
		File file = new File(Config.SDCARD_PATH_PSP_ION);
		return file.exists();
	}

	
	/**
	 * True if either format exists for appId. For example, appId "42" checks the download
	 * directory for "42.cso" and "42.iso".
	 */
	public static boolean checkPSPFileExsit(String appId) {
		String gamePathCso = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".cso";
		String gamePathIso = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".iso";
		
		File gamePathFileCso = new File(gamePathCso);
		File gamePathFileIso = new File(gamePathIso);
		return gamePathFileCso.exists() || gamePathFileIso.exists();
		
	}

	/**
	 * Tries the ".cso" path first and returns the ".iso" path only when no ".cso" exists, so the
	 * ".cso" file wins when both are present. Returns null when neither exists.
	 */
	public static String getPspGameFileName(String appId) {
		String gamePath = null;
		String gamePathCSO = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".cso";
		String gamePathISO = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".iso";
		File file = new File(gamePathCSO);
		if(file.exists()){
			gamePath = gamePathCSO;
		}else{
			file = new File(gamePathISO);
			if(file.exists()){
				gamePath = gamePathISO;
			}
		}
		return gamePath;
	}

	/**
	 * Checks and deletes each extension independently, so a leftover file of either format is
	 * removed. The result of delete is ignored.
	 */
	public static void deletePspGameFile(String appId){
		String gamePathCSO = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".cso";
		String gamePathISO = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appId + ".iso";
		
		File fileCso = new File(gamePathCSO);
		if(fileCso.exists()){
			fileCso.delete();
		}
		
		File fileIso = new File(gamePathISO);
		if(fileIso.exists()){
			fileIso.delete();
		}
	}
	
	/**
	 * Starts the emulator's activity by explicit component with the VIEW action, passing the file
	 * path in "game_path", and then reports the launch.
	 */
	public static void startPspGame(final Context context, String gamePath,String appid) {
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(
				"com.solletia.kuaiwan.psp",
				"com.solletia.kuaiwan.psp.QvodPSPActivity");
		intent.setComponent(comp);
		intent.setAction("android.intent.action.VIEW");
		intent.putExtra("game_path", gamePath);
		context.startActivity(intent);
		
		// The statistics post comes after startActivity. Any exception here, such as
		// NameNotFoundException from getPackageInfo or a JSONException, is caught and only the
		// report is skipped.
		try {
			int versionCode = context.getPackageManager()
					.getPackageInfo("com.solletia.kuaiwan.psp", 0).versionCode;
			JSONObject json = new JSONObject();
			json.put("doc_type", "EmulatorGameStart");
			json.put("game_id", appid + "");
			json.put("emulator_type", "psp");
			json.put("emulator_version", versionCode);
			
			StatisticUtils.executeHttpPost(json.toString());
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Launches a Flash game in a separate emulator package. The ".swf" path, the ".config" file's
	 * text and the ".p" help image path all share the appid prefix in the download directory.
	 */
	private static void startFlashEmulator(Context context, String appid) {
		
		PspUtils.deleteUpdateFile(context);
		
		String swf_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appid + ".swf";
		String swf_config = "";
		// If reading the config fails, swf_config stays empty and the launch still proceeds.
		try {
			swf_config = FileUtils.readFileToString(new File(
					Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appid
							+ ".config"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String help_img = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + appid + ".p";
		
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(
				"com.solletia.kuaiwan.ion",
				"com.solletia.kuaiwan.ion.IonFlashActivity");
		intent.setComponent(comp);
		intent.putExtra("swf_path", swf_path);
		intent.putExtra("swf_config", swf_config);
		intent.putExtra("help_img", help_img);
		intent.putExtra("is_tv", false);
		
		// Dividing by 1280.0 forces floating-point division; a DEVICE_HEIGHT of 720 gives 0.5625.
		float density = (float) (Config.DEVICE_HEIGHT / 1280.0);
		intent.putExtra("density", density);
		
		context.startActivity(intent);
		
		try {
			int versionCode = context.getPackageManager()
					.getPackageInfo("com.solletia.kuaiwan.ion", 0).versionCode;
			JSONObject json = new JSONObject();
			json.put("doc_type", "EmulatorGameStart");
			json.put("game_id", appid + "");
			json.put("emulator_type", "flash");
			json.put("emulator_version", versionCode);
			
			StatisticUtils.executeHttpPost(json.toString());
			
		} catch (Exception e) {
		}
	}

	
	/**
	 * True when the emulator is installed or its installer file is present.
	 */
	public static boolean checkButtonState(Context context){
		return (isPspEmulatorExsit(context)) || isPspEmulatorFileExsit();
	}
	
}
