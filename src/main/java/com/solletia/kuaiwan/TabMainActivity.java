/*
 * Runs the main screen as an ActivityGroup: each tab of the RadioGroup starts a child activity
 * through the local activity manager, and that child's decor view is swapped into the content
 * frame. onCreate also starts background work whose replies come back to mHandler. The client
 * check fills the emulator versions in Config, and the local app list feeds the adapter's update
 * check, which sets the badge and may post a notification. The launching intent, or a later one
 * from a notification, picks the first screen together with the static flash_rom_tab. Menu and
 * Back go to the child screen first and then to this screen's popup menu or exit dialog.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.GeneralizeActivity;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomUtils;
import com.solletia.kuaiwan.flash.TabFlashRomActivity;
import com.solletia.kuaiwan.personalcenter.PathActivity;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.MenuViewMaker;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主界面: the four bottom tabs hall, guides, personal centre and my games, each showing its child
 * screen in tabmain_layout. It also starts the P2P engine, checks the client and emulator versions
 * and counts the installed games that have a newer version (the badge).
 */
public class TabMainActivity extends ActivityGroup {

	/** The flash/rom/psp tab to show, handed to TabFlashRomActivity as tab_id; -1 when unset. */
	public static int flash_rom_tab = -1;
	/** Set when the server has a newer emulator than the installed one. */
	public static boolean updateFlash = false;
	/**
	 * Set together with updateFlash in setEmulatorVersions, each by the same rule, for the PSP and
	 * ROM emulators.
	 */
	public static boolean updatePsp = false;
	public static boolean updateRom = false;

	/** GameUpdateActivity tells the new count of games to upgrade under this action. */
	public static final String ACTION_APP_UPGRADE = "com.solletia.kuaiwan.appgrade";

	/**
	 * mHandler acts only on these what codes. Any sender that is handed mHandler must post these
	 * same values, or its messages fall to the default case and are dropped.
	 */
	private static final int MSG_UPDATE_GAME = 18;
	private static final int MSG_UPDATE_CLIENT = 21;
	private static final int MSG_LOCAL_APPS = 4116;

	private FrameLayout contentLayout;
	private RadioGroup tabGroup;
	private TextView updateCountView;
	private PopupWindow menuWindow;
	private MenuViewMaker menuViewMaker;
	private KuaiWanAdapter adapter;
	private FileUpdate fileUpdate;
	/** A notification's notifier_to_flag, handed on to KuaiWanActivity when its tab shows. */
	private int notifierToFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because the framework rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_tab_main_activity);
		// KWNetUtils and other code read Config.currentContext. It is set this early so they have
		// a context during onCreate, and set again in onResume.
		Config.currentContext = this;

		contentLayout = (FrameLayout) findViewById(R.id.tabmain_layout);
		tabGroup = (RadioGroup) findViewById(R.id.tab_main_group);
		updateCountView = (TextView) findViewById(R.id.textview_update_count);
		// clearCheck also reaches this listener, with -1. showTab ignores any id that is not one
		// of the four tabs, so that call starts nothing.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		// This registration is paired with unregisterReceiver in onDestroy.
		registerReceiver(upgradeReceiver, new IntentFilter(ACTION_APP_UPGRADE));

		GeneralizeActivity.initP2p();
		adapter = new KuaiWanAdapter(mHandler);
		// The adapter was built with mHandler, so its replies arrive on the UI thread through
		// handleMessage.
		adapter.updateKuaiWan(Config.VERSION_CODE);
		fileUpdate = FileUpdate.getInstance(this);
		// The MSG_LOCAL_APPS case reads fileUpdate.localAppList, so that list must already be
		// filled when the message arrives.
		fileUpdate.getLocalAppList(mHandler);

		// This runs last, after the views and the tab listener exist, because it may check a tab
		// or start a child screen.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Notifications start this screen with FLAG_ACTIVITY_SINGLE_TOP, so a running instance
		// gets the new flag here instead of being created again.
		handleIntent(intent);
	}

	/**
	 * A notification's notifier_to_flag (117 my games, 118 upgrade) opens the my-games tab on that
	 * page; a flash/rom tab set by GeneralizeActivity opens the emulator games; otherwise the hall
	 * shows on the first start.
	 */
	private void handleIntent(Intent intent) {
		// 0 is the default and means no notification asked for a page.
		notifierToFlag = intent.getIntExtra("notifier_to_flag", 0);
		if (notifierToFlag != 0) {
			// Checking a button that is already checked fires no change, so the tab is shown again
			// directly so that it receives the flag.
			if (tabGroup.getCheckedRadioButtonId() == R.id.tab_main_kuaiwan) {
				showTab(R.id.tab_main_kuaiwan);
			} else {
				// RadioGroup.check tells the listener twice, the second time without the flag;
				// checking the button tells it once.
				((RadioButton) findViewById(R.id.tab_main_kuaiwan)).setChecked(true);
			}
		} else if (flash_rom_tab >= 0) {
			// This fires the listener with -1, which showTab ignores. That is why flash_rom_tab
			// keeps its value until the emulator screen below has read it.
			tabGroup.clearCheck();
			Intent flashIntent = new Intent(this, TabFlashRomActivity.class);
			flashIntent.putExtra("tab_id", flash_rom_tab);
			// This id is kept apart from the tab ids, which are String.valueOf of the button id,
			// so the emulator screen never reuses a tab's child activity.
			showActivity("FLASH_ROM_ACTIVITY", flashIntent);
		} else if (tabGroup.getCheckedRadioButtonId() == -1) {
			// Only on a first start does no tab hold a check. A later intent without a flag or a
			// flash tab keeps the tab already shown.
			tabGroup.check(R.id.tab_main_hall);
		}
	}

	/**
	 * Maps a checked button to its child screen and shows it. For example, checkedId
	 * R.id.tab_main_guide starts GameGuideActivity under the id
	 * String.valueOf(R.id.tab_main_guide). Unknown ids, including the -1 from clearCheck, start
	 * nothing and leave flash_rom_tab as it is.
	 */
	private void showTab(int checkedId) {
		Intent intent;
		if (checkedId == R.id.tab_main_hall) {
			intent = new Intent(this, TabGameHallActivity.class);
		} else if (checkedId == R.id.tab_main_guide) {
			intent = new Intent(this, GameGuideActivity.class);
		} else if (checkedId == R.id.tab_main_personal_center) {
			intent = new Intent(this, PathActivity.class);
		} else if (checkedId == R.id.tab_main_kuaiwan) {
			intent = new Intent(this, KuaiWanActivity.class);
			if (notifierToFlag != 0) {
				// A running KuaiWanActivity gets the flag in onNewIntent.
				intent.putExtra("notifier_to_flag", notifierToFlag);
				// The flag is cleared once it is handed on, so a later tap on this tab opens the
				// screen without reapplying the notification's page.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notifierToFlag = 0;
			}
		} else {
			return;
		}
		// Leaving the emulator games for a tab: they are no longer the screen to come back to.
		flash_rom_tab = -1;
		// The local activity manager keeps each child under its id, so coming back to a tab shows
		// the same child instance rather than a new one.
		showActivity(String.valueOf(checkedId), intent);
	}

	private void showActivity(String id, Intent intent) {
		// Only one child view is kept in the frame at a time: the previous screen's view is
		// removed before the next one is added.
		contentLayout.removeAllViews();
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		view.setFocusable(true);
		view.requestFocus();
		contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this activity, which
	 * is the main thread, so the cases below may touch views.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CLIENT:
				// The cast trusts that the sender put a HashMap in obj. setEmulatorVersions
				// returns early on null or empty.
				setEmulatorVersions((HashMap<String, String>) msg.obj);
				break;
			case MSG_LOCAL_APPS:
				adapter.getUpdateList(fileUpdate.localAppList);
				break;
			case MSG_UPDATE_GAME:
				// The count is read from needUpdateLocalAppList after setUpdateAppList has stored
				// the filtered list.
				fileUpdate.setUpdateAppList(fileUpdate.getUpdateLocalList((ArrayList<LocalApp>) msg.obj));
				int count = fileUpdate.needUpdateLocalAppList.size();
				showUpdateCount(count);
				// The badge is updated every time, but the notification is shown only when at
				// least one game can be upgraded and the user's setting for it is on.
				if (count > 0 && KuaiWanPrefs.getInstance(TabMainActivity.this)
						.getBooleanValueForSetting(KuaiWanPrefs.SETTING_NOTIFIER_APP_UPDATE)) {
					SystemNotifierManager.getInstance(TabMainActivity.this).showUpdateNotification(count);
				}
				break;
			default:
				break;
			}
		}
	};

	/** Fills Config with the server's emulators and marks the installed ones that are older. */
	private void setEmulatorVersions(HashMap<String, String> info) {
		// On a null or empty map, Config and the three update flags keep their earlier values.
		if (info == null || info.isEmpty()) {
			return;
		}
		// A missing key reaches Integer.parseInt as null, which throws NumberFormatException, so
		// it becomes 0 like any text that is not a number. For example, "12" gives 12, while null
		// or "v2" gives 0.
		Config.ION_VERSION_CODE = parseInt(info.get("ion_version_code"));
		Config.ROM_VERSION_CODE = parseInt(info.get("rom_version_code"));
		Config.PSP_VERSION_CODE = parseInt(info.get("psp_version_code"));
		Config.FLASH_ION_P2P_URL = info.get("ion_p2p_url");
		Config.ROM_EMULATOR_P2P_URL = info.get("rom_p2p_url");
		Config.PSP_EMULATOR_P2P_URL = info.get("psp_p2p_url");
		// The hashes are taken from the URLs only after those URLs have been stored. The PSP URL
		// gets no hash here.
		Config.FLASH_HASH = FileUtils.getHashFromP2pUrl(Config.FLASH_ION_P2P_URL);
		Config.ROM_HASH = FileUtils.getHashFromP2pUrl(Config.ROM_EMULATOR_P2P_URL);
		// These flags are worked out after the new version codes are stored. Each one is true only
		// when that emulator is installed and is not at its latest version.
		updateFlash = FlashUtils.isFlashEmulatorExsit(this) && !FlashUtils.isLatestVerison(this);
		updateRom = RomUtils.isRomEmulatorExsit(this) && !RomUtils.isLatestVerison(this);
		updatePsp = PspUtils.isPspEmulatorExsit(this) && !PspUtils.isLatestVerison(this);
	}

	/**
	 * Any text that cannot be parsed, null included, gives 0 rather than an exception.
	 */
	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showUpdateCount(int count) {
		updateCountView.setText(String.valueOf(count));
		// A count of 0 or less hides the badge entirely, rather than showing "0".
		updateCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	private final BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without a size extra reads as 0, which hides the badge.
			showUpdateCount(intent.getIntExtra("size", 0));
		}
	};

	/**
	 * A focused child screen would take Menu for its own panel, and in touch mode none holds focus
	 * to get Back: Menu opens this screen's menu from any tab, and Back goes to the tab's screen
	 * first, which hands it back here when it has nothing to go back to. A screen that leaves Back to
	 * Activity's default only starts tracking it, which would end the main screen without asking.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// Every other key follows the normal dispatch path.
		if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_BACK) {
			return super.dispatchKeyEvent(event);
		}
		// Only key-down is acted on. Key-up is still consumed by the return below.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			Activity current = getLocalActivityManager().getCurrentActivity();
			// Because the test short-circuits, the child's onKeyDown runs only for Back, and only
			// when a child exists. Menu always goes straight to this screen.
			if (keyCode == KeyEvent.KEYCODE_MENU || current == null || !current.onKeyDown(keyCode, event)
					|| (event.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
				onKeyDown(keyCode, event);
			}
		}
		// super.dispatchKeyEvent is never reached for Menu or Back, so the framework's default
		// handling of these keys never runs for this window, on either action.
		return true;
	}

	/** Back asks before leaving; Menu opens the menu. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {
		SystemMsgDialog dialog = new SystemMsgDialog(this);
		dialog.setTitle(getString(R.string.tip));
		dialog.setContent(getString(R.string.exit_tip));
		dialog.setPositiveButton(getString(R.string.ok), new SystemMsgDialog.OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				dialog.dismiss();
				// The download service was started as well as bound, so downloads go on.
				KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
				// These steps run before finish(), so the application has already dropped its
				// service binding and cleared its tracked screens when this screen ends.
				app.unBindService();
				app.setBound(false);
				app.clearAllActivity();
				finish();
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener() {
			@Override
			public void onClick(Dialog dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showMenu() {
		// The popup and its maker are built once, on first use, and then kept for this screen's
		// lifetime.
		if (menuWindow == null) {
			menuViewMaker = new MenuViewMaker(this);
			menuWindow = new PopupWindow(menuViewMaker.getView(), ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			menuViewMaker.setCustomerClickListener(new MenuViewMaker.CustomerClickListener() {
				@Override
				public void onClick() {
					menuWindow.dismiss();
				}
			});
		}
		// A second Menu press closes the open popup, so the key toggles it.
		if (menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			// The popup is anchored to the bottom of the window that holds contentLayout.
			menuWindow.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This call is paired with the one in onPause.
		MobclickAgent.onResume(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		// The screen is added on resume and removed on pause, so the application's record holds it
		// only between those two calls.
		app.addActivity(this);
		// Another screen may have replaced currentContext while this one was hidden, so it is set
		// again here.
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.removeActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This mirrors the registration in onCreate. Leaving a receiver registered past onDestroy
		// makes the framework report a leak.
		unregisterReceiver(upgradeReceiver);
		// menuViewMaker and menuWindow are created together in showMenu, so checking one guards
		// both.
		if (menuViewMaker != null) {
			menuWindow.dismiss();
			menuViewMaker.onDestroy();
		}
	}
}
