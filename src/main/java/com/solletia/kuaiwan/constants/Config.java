/*
 * Holds process-wide mutable statics that other classes read and write directly: device figures,
 * sdcard paths and the emulator versions and URLs that TabMainActivity.setEmulatorVersions stores.
 */
package com.solletia.kuaiwan.constants;

import android.content.Context;
import android.os.Environment;

/**
 * Process-wide settings: device figures filled by SplashActivity, the sdcard paths, the app and
 * emulator versions and the emulator P2P urls that the client update check fills.
 */
public class Config {

	/** The screen that resumed last; set by every screen in onCreate/onResume. */
	public static Context currentContext;

	// 设备信息, filled by SplashActivity.init
	public static String DEVICE_RESOLUTION;
	public static float flash_rate = 1.0f;
	public static int DEVICE_HEIGHT;
	public static int DEVICE_WITHD;
	public static String DEVICE_NAME;
	public static String DEVICE_ID;
	public static String VERSION_NAME = "";
	public static int VERSION_CODE;

	// sdcard 路径: the root has no trailing "/", every folder below has one
	public static String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath();
	public static String SDCARD_PATH_KUAIWAN = SDCARD_ROOT_PATH + "/KuaiWan/";
	public static String SDCARD_PATH_KUAIWAN_CACHE_IMAGE = SDCARD_PATH_KUAIWAN + "cache/images/";
	/** Root of the P2P engine (DownloadTaskManager.init). */
	public static String SDCARD_PATH_KUAIWAN_APP_DOWNLOAD = SDCARD_PATH_KUAIWAN + "downloads/";
	/** Where downloaded files land. */
	public static String SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE = SDCARD_PATH_KUAIWAN_APP_DOWNLOAD + "Media/";
	/** The P2P engine's .mem and .torrent files. */
	public static String DOWNLOAD_CACHE_FILE_DIR = SDCARD_PATH_KUAIWAN_APP_DOWNLOAD + "cache/";
	/** MAME4all's rom folder. */
	public static String SDCARD_PATH_ROM = SDCARD_ROOT_PATH + "/ROMs/MAME4all/roms/";
	public static String ANDROID_DATA_DIRECTORY = Environment.getDataDirectory().getPath();

	// 模拟器安装包
	public static String SDCARD_PATH_FLASH_ION = SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "ion.apk";
	public static String SDCARD_PATH_ROM_EMULATOR = SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "mame4all.apk";
	public static String SDCARD_PATH_PSP_ION = SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "psp.apk";

	// 模拟器版本和P2P地址, filled from the client update check
	public static int ION_VERSION_CODE;
	public static int ROM_VERSION_CODE;
	public static int PSP_VERSION_CODE;
	/**
	 * Empty until the update check. FLASH_HASH and ROM_HASH are taken from these URLs in the same
	 * step.
	 */
	public static String FLASH_ION_P2P_URL = "";
	public static String ROM_EMULATOR_P2P_URL = "";
	public static String PSP_EMULATOR_P2P_URL = "";
	public static String FLASH_HASH = "";
	public static String ROM_HASH = "";
}
