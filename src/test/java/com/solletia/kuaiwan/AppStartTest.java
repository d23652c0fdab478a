/*
 * Drives the app's start-up screens through Robolectric: the splash animation and device login,
 * login from a saved cookie, the help pages, and the main tab host with its tabs, notification
 * intent, update badge and menu and back keys. Each test builds real activities and follows the
 * intents they start rather than calling their internals. Shared static state such as
 * TempConstants, Config and TabMainActivity.flash_rom_tab is either set before a screen starts or
 * read after it has acted. Waiting and screen helpers come from StoreTestCase.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.flash.RomActivity;
import com.solletia.kuaiwan.flash.TabFlashRomActivity;
import com.solletia.kuaiwan.personalcenter.PathActivity;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AppStartTest extends StoreTestCase {

	@Test
	public void splashAnimatesLogsTheDeviceInAndOpensHelpOnTheFirstRun() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ImageView light = splash.findViewById(R.id.splash_progressbar);
		// The progress light starts on frame light_0 and shows light_1 once the main looper has
		// run 400 ms, so the frame changes within that time.
		assertEquals(R.drawable.light_0, shadowOf(light.getDrawable()).getCreatedFromResId());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(R.drawable.light_1, shadowOf(light.getDrawable()).getCreatedFromResId());

		waitFor(() -> splash.isFinishing());
		// The device login answers asynchronously, so the check waits for the hard model before
		// reading the token.
		waitFor(() -> TempConstants.loginHardModel != null);
		assertTrue(TempConstants.online_token.length() > 0);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
		// The from_flag extra tells help it was opened by the splash; the fling test below builds
		// the same intent by hand.
		assertEquals("from_splash", next.getStringExtra("from_flag"));
	}

	@Test
	public void aStoredCookieLogsTheAccountInAtStart() {
		// Marking help as already shown sends the start to the main screen, so only the cookie
		// login is left to check.
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("had_showed_help", true);
		// what an earlier login of player2 left behind
		app().getSharedPreferences("com.solletia.kuaiwan", Context.MODE_PRIVATE).edit()
				.putString("cookie", "3f9d2c7e5b8a41d6").putString("account", "player2").commit();
		Intent next = launch();
		assertEquals(TabMainActivity.class.getName(), next.getComponent().getClassName());
		waitFor(() -> TempConstants.IS_LOGIN);
		assertEquals("player2", TempConstants.personInfo.username);
	}

	@Test
	public void helpOpensTheMainScreenOnceAndIsNotShownAgain() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, launch()).setup().get();
		KwFlingGallery pages = help.findViewById(R.id.shot_img_show_gallery);
		// Page index 2 is where the experience button is expected to be visible.
		pages.setSelection(2);
		waitFor(() -> pages.getFirstVisiblePosition() == 2);
		View experience = pages.getSelectedView().findViewById(R.id.experience);
		assertEquals(View.VISIBLE, experience.getVisibility());
		experience.performClick();
		assertEquals(TabMainActivity.class.getName(),
				shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());

		// the next launch goes straight to the main screen
		assertEquals(TabMainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void flingingPastTheLastHelpPageOpensTheMainScreen() {
		Intent fromSplash = new Intent(app(), HelpActivity.class).putExtra("from_flag", "from_splash");
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, fromSplash).setup().get();
		KwFlingGallery pages = help.findViewById(R.id.shot_img_show_gallery);
		pages.setSelection(2);
		waitFor(() -> pages.getFirstVisiblePosition() == 2);
		// A fling from x 300 to x 100 with x velocity -2000 is a leftward swipe; on the last page
		// it leaves for the main screen.
		pages.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0), -2000, 0);
		assertEquals(TabMainActivity.class.getName(),
				shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	@Test
	public void eachMainTabShowsItsScreen() {
		TabMainActivity main = startMain();
		// The hall is the child shown at start, and clicking back to it at the end checks a tab
		// can be reopened after the others.
		assertTrue(child(main) instanceof TabGameHallActivity);
		main.findViewById(R.id.tab_main_guide).performClick();
		assertTrue(child(main) instanceof GameGuideActivity);
		main.findViewById(R.id.tab_main_personal_center).performClick();
		assertTrue(child(main) instanceof PathActivity);
		main.findViewById(R.id.tab_main_kuaiwan).performClick();
		assertTrue(child(main) instanceof KuaiWanActivity);
		main.findViewById(R.id.tab_main_hall).performClick();
		assertTrue(child(main) instanceof TabGameHallActivity);
	}

	@Test
	public void aNotificationOpensMyGames() {
		TabMainActivity main = startMain();
		// The notifier_to_flag value 117 is delivered through onNewIntent to a main screen that is
		// already running, as a notification tap would reach it.
		Intent tap = new Intent(app(), TabMainActivity.class).putExtra("notifier_to_flag", 117);
		main.onNewIntent(tap);
		KuaiWanActivity myGames = child(main);
		assertTrue(((android.widget.RadioButton) myGames.findViewById(R.id.tab_mykuaiwan_mygame)).isChecked());
	}

	@Test
	public void theFlashRomTabSetBeforeStartShowsTheEmulatorGames() {
		// flash_rom_tab is static and set before startMain so the emulator tabs open on the ROM
		// list, value 1.
		TabMainActivity.flash_rom_tab = 1;
		TabMainActivity main = startMain();
		TabFlashRomActivity games = child(main);
		assertTrue(child(games) instanceof RomActivity);
	}

	@Test
	public void theVersionCheckFillsTheEmulatorsAndTheBadgeCountsUpdates() throws Exception {
		// Package names with version codes; with the server's answer, these give one counted
		// update on the badge.
		installPackage("com.solletia.kuaiwan.ion", 1);
		installPackage("com.example.game01", 9);
		installPackage("com.example.game02", 11);
		TabMainActivity main = startMain();
		TextView badge = main.findViewById(R.id.textview_update_count);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		waitFor(() -> Config.ION_VERSION_CODE != 0);
		// The version check stores version 5 for the flash emulator and its P2P link, whose second
		// '|' field equals FLASH_HASH; the installed code 1 is older, so updateFlash is set while
		// updateRom stays false.
		assertEquals(5, Config.ION_VERSION_CODE);
		assertTrue(Config.FLASH_ION_P2P_URL.startsWith("qvod://"));
		assertEquals(Config.FLASH_ION_P2P_URL.split("\\|")[1], Config.FLASH_HASH);
		assertTrue(TabMainActivity.updateFlash);
		assertTrue(!TabMainActivity.updateRom);
	}

	@Test
	public void menuOpensTheMenuAndBackAsksBeforeLeavingOnEachTab() {
		TabMainActivity main = startMain();
		// Menu and back are checked on every tab, each popup and dialog dismissed before the next
		// round so the latest ones always belong to the current tab.
		for (int tab : new int[] { R.id.tab_main_personal_center, R.id.tab_main_kuaiwan, R.id.tab_main_guide,
				R.id.tab_main_hall }) {
			main.findViewById(tab).performClick();
			press(main, KeyEvent.KEYCODE_MENU);
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			menu.dismiss();

			press(main, KeyEvent.KEYCODE_BACK);
			Dialog ask = ShadowDialog.getLatestDialog();
			assertEquals(app().getString(R.string.exit_tip), ((TextView) ask.findViewById(R.id.content)).getText().toString());
			assertTrue(ask.isShowing() && !main.isFinishing());
			ask.dismiss();
		}
		// Only the positive button finishes the main screen; every dismissal above left it
		// running.
		press(main, KeyEvent.KEYCODE_BACK);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		assertTrue(main.isFinishing());
	}
}
