/*
 * Maps a game's download or install state code to the label and style of its button, for game
 * lists and detail pages. getAppStateTextByPackageName finds the state, checking installed
 * packages first and the database second, and returns the code with its label. Callers pass that
 * code to changeButtonStyle or changeButtonStyleForDetail, which ask buttonIsEnable whether the
 * button is clickable. The label table is filled in a static initializer from
 * Config.currentContext, so that context must be set before the class is first used.
 */
package com.solletia.kuaiwan.utils;

import android.graphics.Color;
import android.widget.Button;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;

import java.util.HashMap;

/**
 * 关于游戏列表中的游戏下载状态的一些工具类处理，包括按钮背景图片的修改。
 * */
public class AppStateUtils {

	// 游戏状态值 -> 按钮显示文字
	private static HashMap<Integer, String> appStateTexts = new HashMap<Integer, String>();
	static {
		// Codes 9 and 16 share the start label, 4 to 7 share the install label, and 1 and 3 share
		// the downloading label; a code missing from the table, such as 8, gives a null label.
		appStateTexts.put(16, Config.currentContext.getString(R.string.state_start));
		appStateTexts.put(4, Config.currentContext.getString(R.string.state_install));
		appStateTexts.put(5, Config.currentContext.getString(R.string.state_install));
		appStateTexts.put(6, Config.currentContext.getString(R.string.state_install));
		appStateTexts.put(7, Config.currentContext.getString(R.string.state_install));
		appStateTexts.put(1, Config.currentContext.getString(R.string.state_downloading));
		appStateTexts.put(9, Config.currentContext.getString(R.string.state_start));
		appStateTexts.put(0, Config.currentContext.getString(R.string.state_download));
		appStateTexts.put(2, Config.currentContext.getString(R.string.state_pause));
		appStateTexts.put(3, Config.currentContext.getString(R.string.state_downloading));
		
	}
	
	
	/**
	 * @param asset
	 * @return 状态值字符串与对应的按钮文字
	 * @Description: 先根据本地已安装的包判断，否则从数据库读取游戏状态
	 */
	public static String[] getAppStateTextByPackageName(Asset asset) {

		int appId = asset.appId;
		String packageName = asset.pkgName;
		int version = asset.versionCode;

		// -1 means "not yet resolved", so the database lookup below still runs; a negative asset
		// versionCode skips the installed-package check altogether.
		int state = -1;
		if (version >= 0) {
			LocalApp pack = FileUpdate.getInstance(Config.currentContext).getPackageInfoByPkgName(packageName);
			if (pack != null) {
				// An installed copy counts only when its version is at least the required one:
				// required 3 with installed 5 gives 9, while installed 2 falls through to the
				// database state.
				if (pack.versionCode >= version) {
					state = 9;// 已安装 并且版本不低于所需版本
				}
			}
		}

		if (state < 0) {
			KuaiWanDb db = KuaiWanDb.getInstance(Config.currentContext.getApplicationContext());
			state = db.getAppStateByAppId(appId);
		}
		
		LogUtil.i("AppStateUtils", "getAppStateTextByPackageName", "state=" + state);
		// A negative database result is treated as not downloaded (code 0), so the label lookup
		// gets a non-negative key.
		if (state < 0) {
			state = 0;// 未下载
		}
		String value = appStateTexts.get(state);
		// Index 0 holds the code as a decimal string and index 1 holds its label.
		return new String[] { state + "", value };
	}

	
	public static String getAppStateText(int state) {
		return appStateTexts.get(state);
	}
	
	/**
	 * @param state
	 * @return 按钮是否可用
	 * @Description:  通过游戏当前状态 获得按钮是否可用
	 */
	public static boolean buttonIsEnable(int state) {
		
		boolean isEnable = false;
		
		// Only codes 0, 4 to 7 and 9 enable the button; downloading, paused, 16 and unknown codes
		// leave it disabled.
		if(state > -1)
		{
			switch (state) {

			case 0: // 未下载
			case 4:
			case 5:
			case 6:
			case 7:
			case 9: // 已经安装 可以运行游戏
				isEnable = true;
				break;
			}
		}
		
		
		return isEnable;
	}
	public static void changeButtonStyle(Button btn, int state) {

		boolean enable = buttonIsEnable(state);

		btn.setEnabled(enable);
		btn.setClickable(enable);

		if (enable == false) {
			btn.setBackgroundResource(R.drawable.btn_download_disable);
			btn.setTextColor(Color.BLACK);

		} else {
			// Among enabled codes, only 9 gets the start-game background; codes 0 and 4 to 7 use
			// the download background.
			if (state == 9) {
				btn.setBackgroundResource(R.drawable.btn_startgame);
			} else {
				btn.setBackgroundResource(R.drawable.btn_download);
			}
			btn.setTextColor(Color.WHITE);
		}
	}
	
	
	public static void changeButtonStyleForDetail(Button btn, int state) {

		boolean enable = buttonIsEnable(state);

		btn.setEnabled(enable);
		btn.setClickable(enable);

		if (enable == false) {
			btn.setBackgroundResource(R.drawable.btn_download_disable);
			btn.setTextColor(Color.BLACK);

		} else {
			// Differs from changeButtonStyle only by giving code 0 its own detail-page download
			// background.
			if (state == 0) {
				btn.setBackgroundResource(R.drawable.btn_detail_download);
			}else if (state == 9) {
				btn.setBackgroundResource(R.drawable.btn_startgame);
			} else {
				btn.setBackgroundResource(R.drawable.btn_download);
			}
			btn.setTextColor(Color.WHITE);
		}
	}
	
	public static void changeButtonStyle(Button btn, String gameClass,
			boolean isInstalled,int appid){
		// Flash and rom games are always enabled with the start label, and isInstalled picks their
		// background; any gameClass other than flash, rom or psp leaves the button unchanged.
		if (gameClass.equals("flash") || gameClass.equals("rom")) {
			btn.setEnabled(true);
			btn.setClickable(true);

			if (isInstalled) {
				btn.setBackgroundResource(R.drawable.btn_startgame);
				btn.setTextColor(Color.WHITE);
				btn.setClickable(true);
			} else {
				btn.setBackgroundResource(R.drawable.btn_download_disable);
				btn.setTextColor(Color.BLACK);
				btn.setClickable(true);
			}
			btn.setText(Config.currentContext.getString(R.string.state_start));
		}else if (gameClass.equals("psp")) {
			btn.setEnabled(true);
			btn.setClickable(true);

			if (isInstalled) {
				btn.setBackgroundResource(R.drawable.btn_startgame);
				btn.setTextColor(Color.WHITE);
				btn.setClickable(true);
			} else {
				btn.setBackgroundResource(R.drawable.btn_download_disable);
				btn.setTextColor(Color.WHITE);
				btn.setClickable(true);
			}
			
			// For psp games the PSP file check sets the final label and background, replacing the
			// background just chosen from isInstalled.
			if(PspUtils.checkPSPFileExsit(appid+"")){
				btn.setText(Config.currentContext.getString(R.string.state_start));
				btn.setBackgroundResource(R.drawable.btn_startgame);
			}else{
				btn.setText(Config.currentContext.getString(R.string.state_download));
				btn.setBackgroundResource(R.drawable.btn_download);
			}
			
		}
	
	}
	

}
