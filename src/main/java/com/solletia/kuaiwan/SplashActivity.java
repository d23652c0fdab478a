/*
 * Splash screen that plays a five-frame light animation while it records device details in Config
 * and starts a device login through KuaiWanAdapter. It moves to the help or main screen only after
 * both the animation and the init step have finished, which doneFlag counts up to 2. Login results
 * come back to the same handler as message codes 8193 and 8194. A successful device login triggers
 * an account login with the saved cookie, and a failed account login clears the cookie and repeats
 * the device login.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.PersonInfoMode;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.utils.DeviceUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 显示网标页
 * 
 * 
 */
public class SplashActivity extends Activity {

	private static final int MSG_LOADING = 0;
	private static final int MSG_INIT_DONE = 1;
	private static final int MSG_DONE = 2;
	/**
	 * Animation frames shown one at a time; NUM is their count, 5.
	 */
	private  int[] imgs = new int[]{ R.drawable.light_0, R.drawable.light_1, R.drawable.light_2, R.drawable.light_3, R.drawable.light_4};
	private final int NUM = imgs.length;
	private int index = 0;
	/**
	 * Counts the two conditions for leaving, animation finished and init finished; MSG_DONE
	 * proceeds only when it reaches 2.
	 */
	private int doneFlag = 0;
	private ImageView splash_progressbar = null;
	private KuaiWanAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_splash_activity);
		MobclickAgent.onError(this);
		Config.currentContext = this;
		splash_progressbar = (ImageView) findViewById(R.id.splash_progressbar);
		// The first animation frame is queued before init runs. initData works synchronously here,
		// so MSG_INIT_DONE is queued behind it, and both are handled after onCreate returns.
		mHandler.sendEmptyMessage(MSG_LOADING);
		adapter = new KuaiWanAdapter(mHandler);
		initData();
	}

	private void initData() {
		init();
		preLogin();
		mHandler.sendEmptyMessage(MSG_INIT_DONE);
	}
	private void preLogin(){
		String softkey = "android";
		String softid = DeviceUtils.getDeviceID(this);
		// Timestamp in whole seconds: 12345678 ms gives "12345".
		String ts = System.currentTimeMillis()/1000 +"";
		String version = "";
		// create_cookie is 1 when no cookie is saved and 0 otherwise.
		int create_cookie = SharepreferanceUtil.getCookie(this).length() > 0?0:1;
		adapter.loginHard(softkey, softid, create_cookie, ts, version);
	}
	private void init() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Config.DEVICE_RESOLUTION = dm.widthPixels + "*" + dm.heightPixels;

		// Scale against a 1280-pixel-tall screen: a height of 1920 gives 1.5 and 640 gives 0.5.
		Config.flash_rate = (float) (dm.heightPixels / 1280.0);
		Config.DEVICE_HEIGHT = dm.heightPixels;
		Config.DEVICE_WITHD = dm.widthPixels;

		Config.DEVICE_NAME = Build.MODEL;
		Config.DEVICE_ID = DeviceUtils.getDeviceID(this);

		PackageManager pm = getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			Config.VERSION_NAME = pinfo.versionName;
			Config.VERSION_CODE = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String model = "\nMODEL = " + Build.MODEL;
		String manufacturer = "\nMANUFACTURER = " + Build.MANUFACTURER;
		String product = "\nPRODUCT = " + Build.PRODUCT;
		LogUtil.e("info", model + manufacturer + product);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows imgs[index % NUM], then advances. With NUM 5, frames 0 to 4 appear 400 ms
			// apart. After the fifth frame, index equals 5, so the animation counts as done
			// instead of rescheduling.
			case MSG_LOADING:
				if(splash_progressbar != null){
					splash_progressbar.setImageResource(imgs[index%NUM]);
					 index++;
				}
				if(index == NUM){
					doneFlag++;
					mHandler.sendEmptyMessage(MSG_DONE);
				} else {
					Message mess =  obtainMessage();
					mess.what = MSG_LOADING;
					sendMessageDelayed(mess, 400);
				}
				break;
			case MSG_INIT_DONE:
				doneFlag++;
				mHandler.sendEmptyMessage(MSG_DONE);
				break;
			case MSG_DONE:
				// A MSG_DONE that sees a count of 1 does nothing; the one sent after both sides
				// have counted removes any pending frame message and leaves the splash.
				if(doneFlag==2){
				mHandler.removeMessages(MSG_LOADING);
				hereWeGo();
				finish();
				}
				break;
			// Codes 8193 and 8194 carry device-login and account-login results from
			// KuaiWanAdapter, which was built with this handler.
			case 8193:
				LoginHardModel lm = (LoginHardModel)msg.obj;
				handleLoginHard(lm);
				break;
			case 8194:
				PersonInfoMode pm = (PersonInfoMode)msg.obj;
				handleLogin(pm);
			default:
				break;
			}
		}
	};

	/**
	 * 跳转到大厅活动
	 */
	private void startPlayKuaiWan() {
		Intent i = new Intent(this, com.solletia.kuaiwan.TabMainActivity.class);
		startActivity(i);
	}

	/**
	 * 跳转到帮助页面
	 */
	private void startHelpActivity() {
		Intent intent = new Intent(this, com.solletia.kuaiwan.HelpActivity.class);
		intent.putExtra("from_flag", HelpActivity.FROM_SPLASH);
		startActivity(intent);
	}

	/**
	 * 去我们想去的地方
	 */
	private void hereWeGo() {
		// On first launch the flag is unset, so it is set, the help page opens with FROM_SPLASH
		// and the download cache directory is emptied; later launches open TabMainActivity.
		KuaiWanPrefs prefs = KuaiWanPrefs.getInstance(this);
		boolean showHelp = prefs
				.getBooleanValueForSetting("had_showed_help");
		if (showHelp) {
			startPlayKuaiWan();
		} else {
			prefs.putBooleanValueForSetting("had_showed_help", true);
			startHelpActivity();
			try {
				FileUtils.cleanDirectory(new File(
						Config.DOWNLOAD_CACHE_FILE_DIR));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.addActivity(this);
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without reaching super, so the default back handling does not run on
		// this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 捕获返回键
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 设备登陆
	 */
	private void handleLoginHard(LoginHardModel lm) {
		// Only a successful result is kept, because login reads its request_token.
		if(lm.ok){
			TempConstants.loginHardModel = lm;
			login();
		}
	}

	private void handleLogin( PersonInfoMode pm) {
		if(pm.ok){
			TempConstants.personInfo  = pm;
			TempConstants.IS_LOGIN = true;
			SharepreferanceUtil.putCookie(this, pm.cookie, null);
			TempConstants.loginHardModel = null;
		} else {
			SharepreferanceUtil.putCookie(this, "", null);
			preLogin();
		}
	}
	private void login(){

		DeviceUtils.getDeviceName();
		String name = SharepreferanceUtil.getAccount(this);
		String cookie = SharepreferanceUtil.getCookie(this);
		String passWord = "";
		// An account login is sent only when a cookie is saved; without one, the device login
		// result is stored and nothing more happens.
		if(cookie.length() > 0){
			int create_cookie = 1;//  1需要、0不需要 
			String request_token = TempConstants.loginHardModel.request_token;
			String ts =	System.currentTimeMillis()/1000 +"";
			String version = "";
			adapter.login( name, cookie, create_cookie, passWord, request_token, ts, version);
		} 
	}
}
