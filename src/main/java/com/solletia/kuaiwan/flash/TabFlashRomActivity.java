/*
 * Hosts three child screens (Flash, ROM, PSP) as tabs, embedding the chosen child activity's
 * window in a frame, and makes sure the matching emulator is downloaded. Showing a tab records it
 * and cancels the other two tabs' progress timers. Unless the wifi-only setting blocks it, showing
 * a tab also starts that tab's emulator download. Each download is watched by a Timer that polls
 * DownloadTaskManager every second, resumes the task if it is at state 2 before finishing, and
 * installs the file once complete. Timer threads never touch views; they post percentages to
 * mHandler, which updates the progress bar on the main thread.
 */
package com.solletia.kuaiwan.flash;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.TabMainActivity;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.player.util.DownloadTaskManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class TabFlashRomActivity extends ActivityGroup {

	/**
	 * Tab indices are also written to TabMainActivity.flash_rom_tab and, as strings such as "2",
	 * used as the local activity ids.
	 */
	public static final int TAB_FLASH = 0;
	public static final int TAB_ROM = 1;
	public static final int TAB_PSP = 2;
	private FrameLayout mContainer = null;

	private RadioGroup mRadioGroup;
	private RadioButton mFlashButton, mRomButton,mPspButton;
	private int mCurrentTAB;
	private ProgressBar mProgressBar;
	private TextView mProgressTextView;
	/**
	 * A null timer means no polling is running for that emulator; a non-null one stops the start
	 * methods from scheduling a second poller.
	 */
	private Timer mFlashTimer,mRomTimer , mPspTimer;
	private DownloadApp ionApp, romApp, pspApp;
	/**
	 * Last polled percentage per emulator, posted at once when a download is restarted so the bar
	 * does not jump back to zero before the next tick.
	 */
	private int mRomValue = 0;
	private int mFlashValue = 0;
	private int mPspValue = 0;
	private final static int MSG_FLASH = 0;
	private final static int MSG_ROM = 1;
	private final static int MSG_PSP = 2;
	/**
	 * Created on the main thread, so the timer threads' messages are handled there; what selects
	 * the message text and arg1 carries the percentage.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			int rid = -1;
			if(msg.what == MSG_FLASH)
			{
				rid = R.string.no_emulator_flash;
			}else if(msg.what == MSG_ROM)
			{
				rid = R.string.no_emulator_rom;
			}else if(msg.what == MSG_PSP)
			{
				rid = R.string.no_emulator_psp;
			}
			// An arg1 of 100 hides the bar and text instead of showing them.
			updateView(msg.arg1,rid);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_flash_rom_activity);
		initView();
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// Bundle.getInt returns 0 for a missing key, so extras without tab_id open the Flash
			// tab, while no extras at all open PSP.
			int id = bundle.getInt("tab_id");
			showActivity(id);
		}else{
			showActivity(TAB_PSP);
		}
	}
	
	private void initView() {
		mRadioGroup = (RadioGroup) this.findViewById(R.id.tabgroup);
		mFlashButton = (RadioButton) this.findViewById(R.id.flash_rom_flash);
		mRomButton = (RadioButton) this.findViewById(R.id.flash_rom_rom);
		mPspButton = (RadioButton) this.findViewById(R.id.flash_rom_psp);
		mProgressBar = (ProgressBar) this.findViewById(R.id.flash_rom_progressbar);
		mProgressTextView = (TextView) findViewById(R.id.flash_rom_text);
		mContainer = (FrameLayout) findViewById(R.id.content_layout);
		mProgressBar.setVisibility(View.GONE);
		mProgressTextView.setVisibility(View.GONE);
		// Fires both on user taps and on setChecked calls made from showActivity, so that method
		// can be entered again for the same tab.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchTabTextColor(checkedId);
				// An unrecognised id falls back to the Flash tab.
				int index = TAB_FLASH;
				switch (checkedId) {
				case R.id.flash_rom_flash:
					index = TAB_FLASH;
					break;
				case R.id.flash_rom_rom:
					index = TAB_ROM;
					break;
				case R.id.flash_rom_psp:
					index = TAB_PSP;
					break;
				}
				showActivity(index);
			}
		});
	}

	/**
	 * Highlights only the checked tab's label and resets the other two to black.
	 */
	void switchTabTextColor(int checkedId) {
		if (checkedId == R.id.flash_rom_flash)
			mFlashButton.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		else
			mFlashButton.setTextColor(getResources().getColor(
					R.color.black));
		if (checkedId == R.id.flash_rom_rom)
			mRomButton.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		else
			mRomButton.setTextColor(getResources().getColor(
					R.color.black));
		if (checkedId == R.id.flash_rom_psp)
			mPspButton.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		else
			mPspButton.setTextColor(getResources().getColor(
					R.color.black));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-shows the current tab so its download check and poller restart after the activity
		// comes back, e.g. after onDestroy-free pauses cancelled nothing.
		showActivity(mCurrentTAB);
		Config.currentContext = this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this group never consumes key events itself.
		return false;
	}
	
	/**
	 * An index outside the three tabs leaves intent null and mCurrentTAB unchanged. The previous
	 * tab is then shown again, which passes a null intent.
	 */
	private void showActivity(int index) {
		Intent intent = null;
		switch (index) {
		case TAB_FLASH:
			mCurrentTAB = TAB_FLASH;
			TabMainActivity.flash_rom_tab = TAB_FLASH;
			mFlashButton.setChecked(true);
			// Only the pollers of the other tabs are stopped; their downloads are not cancelled
			// here.
			if(mRomTimer != null)
			{
				mRomTimer.cancel();
				mRomTimer = null;
			}
			if(mPspTimer != null)
			{
				mPspTimer.cancel();
				mPspTimer = null;
			}
			// With wifi-only downloads enabled and no wifi, the tab still opens but no download or
			// poller is started.
			if(KuaiWanPrefs.getInstance(TabFlashRomActivity.this).getBooleanValueForSetting("only_wifi_download"))
			{
				if(KWNetUtils.wiFiIsValiable())
				{
					startDownloadFlashEmulator();
				}
			}else{
				startDownloadFlashEmulator();
			}
			intent = new Intent(this, FlashActivity.class);
			break;
		case TAB_ROM:
			mCurrentTAB = TAB_ROM;
			TabMainActivity.flash_rom_tab = TAB_ROM;
			mRomButton.setChecked(true);
			if(mFlashTimer != null)
			{
				mFlashTimer.cancel();
				mFlashTimer = null;
			}
			if(mPspTimer != null)
			{
				mPspTimer.cancel();
				mPspTimer = null;
			}
			if(KuaiWanPrefs.getInstance(TabFlashRomActivity.this).getBooleanValueForSetting("only_wifi_download"))
			{
				if(KWNetUtils.wiFiIsValiable())
				{
					startDownloadRomEmulator();
				}
			}else{
				startDownloadRomEmulator();
			}
			
			intent = new Intent(this, RomActivity.class);
			break;
		case TAB_PSP:
			mCurrentTAB = TAB_PSP;
			TabMainActivity.flash_rom_tab = TAB_PSP;
			mPspButton.setChecked(true);
			if(mRomTimer != null)
			{
				mRomTimer.cancel();
				mRomTimer = null;
			}
			if(mFlashTimer != null)
			{
				mFlashTimer.cancel();
				mFlashTimer = null;
			}
			if(KuaiWanPrefs.getInstance(TabFlashRomActivity.this).getBooleanValueForSetting("only_wifi_download"))
			{
				if(KWNetUtils.wiFiIsValiable())
				{
					startDownloadPSPEmulator();
				}
			}else{
				startDownloadPSPEmulator();
			}
			
			intent = new Intent(this, PspActivity.class);
			break;
		}
		// Using the tab index as the id lets LocalActivityManager return the existing child
		// activity for that tab instead of creating another.
		showActivity("" + mCurrentTAB, intent);
	}
	
	private void showActivity(String str, Intent intent) {
		// The previous tab's view is removed first so the frame only ever holds one child window.
		mContainer.removeAllViews();
		mContainer.addView(getLocalActivityManager().startActivity(str, intent).getDecorView());
	}
	
	/**
	 * Example: value 37 shows the bar at 37 with the tab's no-emulator text; value 100 hides both.
	 */
	private void updateView(int value,int rId)
	{
		if(value == 100)
		{
			mProgressBar.setVisibility(View.GONE);
			mProgressTextView.setVisibility(View.GONE);
		}else{
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressTextView.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(value);
			mProgressTextView.setText(rId);
			
		}
		
	}
	
	/**
	 * Skips the download when the emulator file exists or is the latest version. It also skips
	 * when no Flash update is requested and the emulator is installed; in those cases it only
	 * posts 100 to hide the bar.
	 */
	public void startDownloadFlashEmulator()
	{
		if(FlashUtils.isFlashEmulatorFileExsit() || FlashUtils.isLatestVerison(this) || (!TabMainActivity.updateFlash && FlashUtils.isFlashEmulatorExsit(this)))
		{
			Message msg = new Message();
			msg.what = MSG_FLASH;
			msg.arg1 = 100;
			mHandler.sendMessage(msg);
			return ;
		}
		
		final Message msg = new Message();
		msg.what = MSG_FLASH;
		// Shows the last known percentage, 0 on the first run, until the poller reports.
		msg.arg1 = mFlashValue;
		mHandler.sendMessage(msg);
		
		KuaiWanApplication kuaiwanApp = (KuaiWanApplication) TabFlashRomActivity.this
				.getApplicationContext();
		DownloadService downloadService = kuaiwanApp
				.getDownloadService();			
		// A fresh DownloadApp is stored in ionApp on every call, and the poller queries whatever
		// ionApp holds at each tick.
		ionApp = new DownloadApp();
		ionApp.appId = -1;
		ionApp.appName = "Mame模拟器";
		ionApp.p2pUrl = Config.FLASH_ION_P2P_URL;		
		// With no DownloadService nothing is queued, so the poller finds no task and keeps calling
		// this method again each second.
		if (downloadService != null) {
			downloadService.startDownload(ionApp,
					new DownloadService.AppDownloadCallBackListener() {

						@Override
						public void appStateChanged(String apkUrl, int state) {

						}
					}, false);
		}
		
		if(mFlashTimer == null)
		{
			// The local final reference lets the task cancel its own timer even after mFlashTimer
			// is set to null elsewhere.
			final Timer timer = mFlashTimer = new Timer();
			timer.schedule(new TimerTask() {
				// set when this task resumes its own paused download, which it then installs
				boolean install = false;
				
				@Override
				public void run() {
					DownloadApp app = DownloadTaskManager.getInstance().queryTask(ionApp);
					if(app != null)
					{
						
						Log.e("aa", app.apkFilePath);
						Log.e("aa", app.p2pUrl);
						// A task at state 2 that is unfinished, or has no size yet, is resumed by
						// hash, and only then is install set.
						if(app.state ==2 && (app.currentSize != app.totalSize || app.totalSize == 0))
						{
							install = true;
							DownloadTaskManager.getInstance().runTask(app.hash);
						}
						int value = 0;
						if(app.totalSize != 0)
						{
							// Integer percentage, e.g. 3000000 of 12000000 bytes gives 25; with an
							// unknown total the bar shows 0.
							value = (int)(app.currentSize * 100 /app.totalSize);
						}
						Message msg = new Message();
						msg.what = MSG_FLASH;
						msg.arg1 = value;
						mFlashValue = value;
						mHandler.sendMessage(msg);
						// Completion needs a non-zero size, so an empty task never counts as
						// finished. The file is renamed and installed only if this task resumed
						// it; the poller stops either way.
						if(app.currentSize != 0 && app.currentSize == app.totalSize)
						{
							
							if(install)
							{
								new File(app.apkFilePath).renameTo(new File(Config.SDCARD_PATH_FLASH_ION));
								AppInstallUtil.install(TabFlashRomActivity.this, Config.SDCARD_PATH_FLASH_ION);
							}
							timer.cancel();
							mFlashTimer = null;
						}
					}else{//失败的时候自动重新下载
						// Calling back in re-queues the download but leaves this timer running,
						// since mFlashTimer is still non-null.
						startDownloadFlashEmulator();
					}
				}
			}, 1000, 1000);
		}
	}
	
/**
 * Same flow as the Flash download. This version presets apkFilePath, and it counts a download as
 * finished only when the task is also at state 2.
 */
public void startDownloadPSPEmulator()
{
	if(PspUtils.isPspEmulatorFileExsit() || PspUtils.isLatestVerison(this) || (!TabMainActivity.updatePsp && PspUtils.isPspEmulatorExsit(this)))
	{
		// Logs only; the result is the same whichever condition matched.
		if(PspUtils.isPspEmulatorExsit(this))
		{
			LogUtil.e("aa", "PspUtils.isPspEmulatorExsit(this) is true");
		}
		Message msg = new Message();
		msg.what = MSG_PSP;
		msg.arg1 = 100;
		mHandler.sendMessage(msg);
		return ;
	}
	
	final Message msg = new Message();
	msg.what = MSG_PSP;
	msg.arg1 = mPspValue;
	mHandler.sendMessage(msg);
	
	KuaiWanApplication kuaiwanApp = (KuaiWanApplication) TabFlashRomActivity.this
			.getApplicationContext();
	DownloadService downloadService = kuaiwanApp
			.getDownloadService();			
	pspApp = new DownloadApp();
	pspApp.appId = -1;
	pspApp.appName = "Mame模拟器";
	pspApp.p2pUrl = Config.PSP_EMULATOR_P2P_URL;	
	pspApp.apkFilePath = Config.SDCARD_PATH_PSP_ION;
	if (downloadService != null) {
		downloadService.startDownload(pspApp,
				new DownloadService.AppDownloadCallBackListener() {

					@Override
					public void appStateChanged(String apkUrl, int state) {

					}
				}, false);
	}
	
	if(mPspTimer == null)
	{
		final Timer timer = mPspTimer = new Timer();
		timer.schedule(new TimerTask() {
			// set when this task resumes its own paused download, which it then installs
			boolean install = false;
			
			@Override
			public void run() {
				DownloadApp app = DownloadTaskManager.getInstance().queryTask(pspApp);
				if(app != null)
				{
					if(app.state ==2 && (app.currentSize != app.totalSize || app.totalSize == 0))
					{
						install = true;
						DownloadTaskManager.getInstance().runTask(app.hash);
					}
					int value = 0;
					if(app.totalSize != 0)
					{
						value = (int)(app.currentSize * 100 /app.totalSize);
					}
					Message msg = new Message();
					msg.what = MSG_PSP;
					msg.arg1 = value;
					mPspValue = value;
					mHandler.sendMessage(msg);
					// Unlike the Flash poller, a complete size alone does not stop polling unless
					// the state is also 2.
					if(app.currentSize != 0 && app.currentSize == app.totalSize && app.state ==2)
					{
						
						if(install)
						{
							new File(app.apkFilePath).renameTo(new File(Config.SDCARD_PATH_PSP_ION));
							AppInstallUtil.install(TabFlashRomActivity.this, Config.SDCARD_PATH_PSP_ION);
						}
						timer.cancel();
						mPspTimer = null;
					}
				}else{//失败的时候自动重新下载
					startDownloadPSPEmulator();
				}
			}
		}, 1000, 1000);
	}
}
	
	/**
	 * Asks before updating; the positive button restarts the Flash download, and cancel just
	 * closes the dialog.
	 */
	private void showFlashUpdateDialog()
	{
		SystemMsgDialog msgDialog = new SystemMsgDialog(this);
		msgDialog.setTitle(getString(R.string.update_tip));
		msgDialog.setContent(getString(R.string.flash_update_dialog_content));
		msgDialog.setPositiveButton(getString(R.string.state_enable_upgrade), new SystemMsgDialog.OnDialogButtonClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int whitch) {
				startDownloadFlashEmulator();
				dialog.dismiss();
			}
		});
		msgDialog.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int whitch) {
				dialog.dismiss();
			}
		});
		msgDialog.show();
	}
	
	/**
	 * ROM counterpart of showFlashUpdateDialog, restarting the ROM download on confirm.
	 */
	private void showRomUpdateDialog()
	{
		SystemMsgDialog msgDialog = new SystemMsgDialog(this);
		msgDialog.setTitle(getString(R.string.update_tip));
		msgDialog.setContent(getString(R.string.rom_update_dialog_content));
		msgDialog.setPositiveButton(getString(R.string.state_enable_upgrade), new SystemMsgDialog.OnDialogButtonClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int whitch) {
				startDownloadRomEmulator();
				dialog.dismiss();
			}
		});
		msgDialog.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener() {
			
			@Override
			public void onClick(Dialog dialog, int whitch) {
				dialog.dismiss();
			}
		});
		msgDialog.show();
	}
	
	/**
	 * Same flow as the Flash download. This poller treats a task with totalSize 0 like a missing
	 * one and restarts the download, so no percentage is posted until the size is known.
	 */
	public void startDownloadRomEmulator()
	{
		if(RomUtils.isLatestVerison(this) || RomUtils.isRomEmulatorFileExsit() || (!TabMainActivity.updateRom && RomUtils.isRomEmulatorExsit(this)))
		{
			Message msg = new Message();
			msg.what = MSG_ROM;
			msg.arg1 = 100;
			mHandler.sendMessage(msg);
			return ;
		}
		
		final Message msg = new Message();
		msg.what = MSG_ROM;
		msg.arg1 = mRomValue;
		mHandler.sendMessage(msg);
		
		KuaiWanApplication kuaiwanApp = (KuaiWanApplication) TabFlashRomActivity.this
				.getApplicationContext();
		DownloadService downloadService = kuaiwanApp
				.getDownloadService();			
		romApp = new DownloadApp();
		romApp.appId = -1;
		romApp.appName = "Mame模拟器";
		romApp.p2pUrl = Config.ROM_EMULATOR_P2P_URL;		
		if (downloadService != null) {
			downloadService.startDownload(romApp,
					new DownloadService.AppDownloadCallBackListener() {

						@Override
						public void appStateChanged(String apkUrl, int state) {

						}
					}, false);
		}
		
		if(mRomTimer == null)
		{
			final Timer timer = mRomTimer = new Timer();
			timer.schedule(new TimerTask() {
				// set when this task resumes its own paused download, which it then installs
				boolean install = false;
				
				@Override
				public void run() {
					DownloadApp app = DownloadTaskManager.getInstance().queryTask(romApp);
					if(app != null && app.totalSize != 0)
					{
						
						if(app.state ==2 && app.currentSize != app.totalSize)
						{
							install = true;
							DownloadTaskManager.getInstance().runTask(app.hash);
						}
						// totalSize is known to be non-zero here, so the division cannot fail.
						int value = (int)(app.currentSize * 100 /app.totalSize);
						Message msg = new Message();
						msg.what = MSG_ROM;
						msg.arg1 = value;
						mRomValue = value;
						mHandler.sendMessage(msg);
						if(app.currentSize != 0 && app.currentSize == app.totalSize)
						{
							
							if(install)
							{
								new File(app.apkFilePath).renameTo(new File(Config.SDCARD_PATH_ROM_EMULATOR));
								AppInstallUtil.install(TabFlashRomActivity.this, Config.SDCARD_PATH_ROM_EMULATOR);
							}
							timer.cancel();
							mRomTimer = null;
						}
					}else{//失败的时候自动重新下载
						startDownloadRomEmulator();
					}
				}
			}, 1000, 1000);
		}
	}
	
	/**
	 * Cancels every poller so no timer thread keeps posting to mHandler once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mFlashTimer != null)
		{
			mFlashTimer.cancel();
			mFlashTimer = null;
		}
		if(mRomTimer != null)
		{
			mRomTimer.cancel();
			mRomTimer = null;
		}
		if(mPspTimer != null)
		{
			mPspTimer.cancel();
			mPspTimer = null;
		}
	}
}
