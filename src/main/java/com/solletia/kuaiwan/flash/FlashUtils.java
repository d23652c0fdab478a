/*
 * Launches flash games through a separately installed emulator package, and installs or downloads
 * that emulator when needed. The entry points check in a fixed order. If a downloaded emulator
 * installer sits on storage and the installed emulator is missing or older than
 * Config.ION_VERSION_CODE, they install it; if the emulator package is installed, they launch;
 * otherwise they download the emulator. A launch fetches the game's .config JSON, then optionally
 * its joystick image into a .p file, and finally starts the emulator's activity with the .swf
 * path, the config text and the image path. All per-game files share one download directory and
 * are named by game id plus an extension.
 */
package com.solletia.kuaiwan.flash;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.player.util.DownloadTaskManager;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashUtils {

	private static final String FLASH_RAR_PASSWORD = "Mx }cI+D8Q.o$";

	/**
	 * Picks one of three paths. If the installer file is present and the installed emulator is
	 * missing or outdated, it installs. With the emulator installed, it starts the game directly
	 * when its .swf is already downloaded; otherwise it opens FlashLauncherActivity to download
	 * the game. With no emulator, it downloads the emulator. Any download is replaced by a dialog
	 * when the only-wifi setting is on and Wi-Fi is unavailable.
	 */
	public static void startFlashLauncherActivity(Context context,
			DownloadApp downloadApp) {
		if(isFlashEmulatorFileExsit()&& !isLatestVerison(context)){
			LogUtil.e("aa", "FlashUtils startFlashLauncherActivity");
			AppInstallUtil.install(context, Config.SDCARD_PATH_FLASH_ION);
		}else if (isFlashEmulatorExsit(context)) {
			if (checkSwfExsit(downloadApp.appId + "")) {
				startFlashGame(context, downloadApp.appId + "");
			} else {
				if (KuaiWanPrefs.getInstance(context).getBooleanValueForSetting(
						"only_wifi_download")
						&& !KWNetUtils.wiFiIsValiable()) {
					// Casts context to Activity, so callers must pass an Activity; a child
					// activity hands the dialog to its parent activity instead.
					Context activityInstance = ((Activity) context).isChild() ? ((Activity) context).getParent() : context;
					SystemMsgDialogThreeButton dialog = new SystemMsgDialogThreeButton(
							activityInstance);
					dialog.show();
				} else {
					Intent intent = new Intent(context,
							FlashLauncherActivity.class);
					// GameLauncherBaseActivity reads this extra back with getSerializableExtra
					// under the same key.
					intent.putExtra("downloadApp", downloadApp);
					context.startActivity(intent);
				}
			}

		} else {
			if (KuaiWanPrefs.getInstance(context).getBooleanValueForSetting(
					"only_wifi_download")
					&& !KWNetUtils.wiFiIsValiable()) {
				Context activityInstance = ((Activity) context).isChild() ? ((Activity) context).getParent() : context;
				SystemMsgDialogThreeButton dialog = new SystemMsgDialogThreeButton(
						activityInstance);
				dialog.show();
			} else {
				NToastUtil.getInstance(context).show(
						R.string.no_emulator_flash);
				downloadEmulator(context);
			}
		}
	}

	/**
	 * Uses the same install, launch or download order as startFlashLauncherActivity, but skips the
	 * .swf and Wi-Fi checks. The second argument is passed on as the id that names the game's
	 * files.
	 */
	public static void startGame(Context context, String downloadUrl) {
		if(isFlashEmulatorFileExsit() && !isLatestVerison(context)){
			LogUtil.e("aa", "FlashUtils startGame");
			AppInstallUtil.install(context, Config.SDCARD_PATH_FLASH_ION);
		}else if (isFlashEmulatorExsit(context)) {
			startFlashGame(context, downloadUrl);
		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_flash);
			downloadEmulator(context);
		}
	}

	/**
	 * Builds a DownloadApp for the emulator with appId -1 and hands it to DownloadService; the
	 * callback ignores state changes.
	 */
	private static void downloadEmulator(final Context context) {
		final DownloadApp ionApp = new DownloadApp();
		ionApp.appId = -1;
		ionApp.appName = "Mame模拟器";
		ionApp.p2pUrl = Config.FLASH_ION_P2P_URL;
		final Timer timer = new Timer();
		// Poll every second until the download task manager is ready.
		timer.schedule(new TimerTask() {
			public void run() {
				// getInstance is called before IS_INIT is read. The timer is cancelled on the
				// first tick that sees IS_INIT, so the download is started once. Timer tasks run
				// on the Timer's own background thread, not the main thread.
				DownloadTaskManager.getInstance();
				if (DownloadTaskManager.IS_INIT) {
					timer.cancel();
					KuaiWanApplication application = (KuaiWanApplication) context
							.getApplicationContext();
					DownloadService downloadService = application
							.getDownloadService();
					downloadService.startDownload(ionApp,
							new DownloadService.AppDownloadCallBackListener() {

								@Override
								public void appStateChanged(String downloadUrl,
										int state) {

								}
							}, false);
				}
			}
		}, 1000L, 1000L);
	}

	/**
	 * True only when the emulator package is installed and its versionCode is at least
	 * Config.ION_VERSION_CODE. For example, with a required code of 5, installed 5 gives true,
	 * installed 4 gives false, and not installed gives false.
	 */
	public static boolean isLatestVerison(Context context) {
		FileUpdate fileUpdate = FileUpdate.getInstance(context);
		LocalApp ionLocalApp = fileUpdate
				.getPackageInfoByPkgName("com.solletia.kuaiwan.ion");
		if (isFlashEmulatorExsit(context) && ionLocalApp != null) {
			if (ionLocalApp.versionCode >= Config.ION_VERSION_CODE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Installs the stored installer file whenever it exists, without comparing versions; otherwise
	 * it shows a toast and downloads the emulator.
	 */
	public static void updateEmulator(Context context) {
		if (isFlashEmulatorFileExsit()) {
			LogUtil.e("aa", "FlashUtils updateEmulator");
			AppInstallUtil.install(context, Config.SDCARD_PATH_FLASH_ION);

		} else {
			NToastUtil.getInstance(context).show(R.string.no_emulator_flash);
			downloadEmulator(context);
		}
	}

	/**
	 * The stored installer is removed only once the installed emulator is current, so an outdated
	 * install keeps the file for the install branch of the launch methods.
	 */
	public static void deleteUpdateFile(Context context) {
		if (isLatestVerison(context)) {
			FileUtils.deleteQuietly(new File(Config.SDCARD_PATH_FLASH_ION));
		}
	}

	/**
	 * Any non-null LocalApp for the package counts as installed, whatever its version.
	 */
	public static boolean isFlashEmulatorExsit(Context context) {
		FileUpdate update = FileUpdate.getInstance(context);
		LocalApp localApp = update
				.getPackageInfoByPkgName("com.solletia.kuaiwan.ion");
		return (localApp != null);
	}

	public static boolean isFlashEmulatorFileExsit() {
		File file = new File(Config.SDCARD_PATH_FLASH_ION);
		return file.exists();
	}

	/**
	 * The path is the download directory plus the game id plus ".swf"; for example, id 42 gives
	 * <dir>42.swf.
	 */
	private static boolean checkSwfExsit(String gameId) {
		String swf_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + gameId
				+ ".swf";
		File file = new File(swf_path);
		return (file.exists());
	}

	/**
	 * Downloads the game's config to <dir><id>.config. A non-null callback receives the result as
	 * is. With null, a default callback parses data.joystick_img, downloads that image to
	 * <dir><id>.p and then starts the emulator. That default uses getString, so a missing
	 * joystick_img key ends in a logged JSONException with no launch, and a failed image download
	 * also starts nothing.
	 */
	public static void startDownloadFlashConfig(final Context context,
			final String id, AjaxCallBack<File> callback) {
		String url = "http://dyn2.gamehub.example/emulator/config/?game_id=" + id;
		final String filePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
				+ id + ".config";
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.download(url, filePath,
				callback == null ? new AjaxCallBack<File>() {

					@Override
					public void onSuccess(File t) {
						try {
							String configPath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
									+ id + ".p";
							String content = FileUtils.readFileToString(t);
							JSONObject json = new JSONObject(content);
							JSONObject dataJson = json.getJSONObject("data");
							String imgUrl = dataJson.getString("joystick_img");
							FinalHttp finalHttp = new FinalHttp();
							finalHttp.download(imgUrl, configPath,
									new AjaxCallBack<File>() {
										@Override
										public void onSuccess(File t) {
											startFlashEmulator(context, id);
										}
									});
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						super.onSuccess(t);
					}

				} : callback);
	}

	/**
	 * Fetches the config and then launches. An empty or absent joystick_img launches at once, and
	 * the emulator starts whether the image download succeeds or fails. If the config download
	 * fails, a .config file saved earlier still allows the launch; otherwise a no-config toast is
	 * shown.
	 */
	public static void startFlashGame(final Context context, final String id) {
		startDownloadFlashConfig(context, id, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(File t) {
				try {
					String configPath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
							+ id + ".p";
					String content = FileUtils.readFileToString(t);
					JSONObject json = new JSONObject(content);
					JSONObject dataJson = json.getJSONObject("data");
					// optString returns an empty string instead of throwing when the key is
					// absent, and the next check treats that as "no image".
					String imgUrl = dataJson.optString("joystick_img");
					if (imgUrl == null || imgUrl.length() == 0) {
						startFlashEmulator(context, id);
						return;
					}
					FinalHttp finalHttp = new FinalHttp();
					finalHttp.download(imgUrl, configPath,
							new AjaxCallBack<File>() {
								@Override
								public void onSuccess(File t) {
									startFlashEmulator(context, id);
								}

								@Override
								public void onFailure(Throwable t, String strMsg) {
									super.onFailure(t, strMsg);
									startFlashEmulator(context, id);
								}
							});
				} catch (IOException e) {
					e.printStackTrace();
					// An unreadable file or malformed JSON shows the no-config toast and does not
					// launch.
					NToastUtil.getInstance(context).show(R.string.flash_no_config);
				} catch (JSONException e) {
					e.printStackTrace();
					NToastUtil.getInstance(context).show(R.string.flash_no_config);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				String configFilePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
						+ id + ".config";
				File configFile = new File(configFilePath);
				if (configFile.exists()) {
					startFlashEmulator(context, id);
				} else {
					NToastUtil.getInstance(context).show(
							R.string.flash_no_config);
				}
			}

		});
	}

	/**
	 * Clears the stored emulator installer first when the installed emulator is current, then
	 * starts the emulator's activity by explicit component with the game's file paths.
	 */
	static void startFlashEmulator(Context context, String id) {
		deleteUpdateFile(context);
		String swf_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + id
				+ ".swf";
		String swf_config = "";
		// A missing or unreadable config leaves swf_config empty, and the launch still goes ahead.
		try {
			String configPath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
					+ id + ".config";
			swf_config = FileUtils.readFileToString(new File(configPath));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		String help_img = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + id
				+ ".p";
		Intent intent = new Intent();
		ComponentName comp = new ComponentName(
				"com.solletia.kuaiwan.ion",
				"com.solletia.kuaiwan.ion.IonFlashActivity");
		intent.setComponent(comp);
		intent.putExtra("swf_path", swf_path);
		intent.putExtra("swf_config", swf_config);
		intent.putExtra("help_img", help_img);
		intent.putExtra("is_tv", false);
        // Scales screen height against a 1280 baseline, dividing by a double so the result is not
        // truncated; for example, a DEVICE_HEIGHT of 720 gives 0.5625.
        float rate = (float)(Config.DEVICE_HEIGHT/1280.0);
		intent.putExtra("density", rate);
		context.startActivity(intent);

		// Reports an EmulatorGameStart event carrying the installed emulator's versionCode after
		// the launch. Any failure, including a missing package, is swallowed so that reporting
		// never affects the launch.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(
					"com.solletia.kuaiwan.ion", 0);
			int version = pi.versionCode;
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("doc_type", "EmulatorGameStart");
			jsonObject.put("game_id", id + "");
			jsonObject.put("emulator_type", "flash");
			jsonObject.put("emulator_version", version);
			String content = jsonObject.toString();
			StatisticUtils.executeHttpPost(content);
		} catch (Exception e) {
		}

	}

	/**
	 * Deletes the game's .swf, .config and .p files, then its download record. id must be a
	 * decimal integer string; otherwise parseInt throws NumberFormatException after the files are
	 * already gone.
	 */
	public static void deleteFlashGame(Context context, String id) {
		String swf_path = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + id
				+ ".swf";
		String swf_config = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + id
				+ ".config";
		String help_img = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + id
				+ ".p";
		try {
			FileUtils.deleteQuietly(new File(swf_path));
			FileUtils.deleteQuietly(new File(swf_config));
			FileUtils.deleteQuietly(new File(help_img));
		} catch (Exception e) {
			e.printStackTrace();
		}
		KuaiWanDb.getInstance(context).deleteDownloadAppByAppId(
				Integer.parseInt(id));
	}

	/**
	 * True when the emulator is installed or its installer file is present, the two cases in which
	 * the launch methods above do not download the emulator.
	 */
	public static boolean checkButtonState(Context context) {
		return (isFlashEmulatorExsit(context) || isFlashEmulatorFileExsit());
	}

}
