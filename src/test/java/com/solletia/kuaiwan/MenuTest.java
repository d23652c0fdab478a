/*
 * Exercises the main screen's menu popup and each screen it opens: settings and their stored
 * booleans, icon loading, cache cleaning, feedback, help, about and quit. pick() presses the menu
 * key, takes the latest popup window from the application shadow and clicks one row. open() then
 * takes the intent that click started and builds the target screen from it, so each screen runs
 * with the exact extras the menu sent. Feedback tests read what the server received through
 * FeedbackApi.received and match entries by their content text.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;
import com.solletia.player.util.DownloadTaskManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import storeserver.FeedbackApi;

public class MenuTest extends StoreTestCase {

	/** Opens the main screen's menu and clicks one of its rows; the menu closes. */
	private static void pick(TabMainActivity main, int row) {
		press(main, KeyEvent.KEYCODE_MENU);
		// The latest popup window is the menu that the key press just showed.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(row).performClick();
		// Every menu row is expected to close the menu when clicked.
		assertFalse(menu.isShowing());
	}

	private static <T extends Activity> T open(TabMainActivity main, int row, Class<T> screen) {
		pick(main, row);
		Intent next = shadowOf((Activity) main).getNextStartedActivity();
		// This check confirms the row started the expected screen before that screen is built.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * KEYS and BOXES are parallel arrays: index i pairs a preference key with its checkbox, so a
	 * new setting needs an entry at the same index in both.
	 */
	private static final String[] KEYS = { "notifier_app_update", "load_app_icon", "load_app_shotscreen",
			"auto_clean_cache", "app_filter", "only_wifi_download" };
	private static final int[] BOXES = { R.id.setting_notifier, R.id.setting_load_icon,
			R.id.setting_load_shotscreen, R.id.setting_auto_clean_up, R.id.setting_app_filter,
			R.id.setting_download_only_wifi };

	@Test
	public void settingsStartAtTheCodesDefaultsAndKeepEachBox() {
		TabMainActivity main = startMain();
		KuaiWanPrefs prefs = KuaiWanPrefs.getInstance(app());
		KuaiWanSettingActivity settings = open(main, R.id.layout_setting, KuaiWanSettingActivity.class);
		assertEquals(app().getString(R.string.setting), ((TextView) settings.findViewById(R.id.menu_title)).getText());
		for (int i = 0; i < KEYS.length; i++) {
			// the first visit stored what the code assumed before (notifier, icons, shots, only wifi on)
			boolean dflt = i < 3 || i == 5;
			// The raw settings_prefs file is read with the opposite default, so the check only
			// passes if a value was really stored. For example, for i = 3 (auto_clean_cache) dflt
			// is false, and a missing key would read as true and fail.
			assertEquals(KEYS[i], dflt, app().getSharedPreferences("settings_prefs", 0).getBoolean(KEYS[i], !dflt));
			CheckBox box = settings.findViewById(BOXES[i]);
			assertEquals(dflt, box.isChecked());
			// Clicking a box flips it and writes the new value at once; the test reads it back
			// through KuaiWanPrefs without leaving the screen.
			box.performClick();
			assertEquals(!dflt, prefs.getBooleanValueForSetting(KEYS[i]));
		}
		settings.findViewById(R.id.ic_back).performClick();
		assertTrue(settings.isFinishing());

		// Reopening the screen must show each box as it is stored, not as it was at first.
		KuaiWanSettingActivity again = open(main, R.id.layout_setting, KuaiWanSettingActivity.class);
		for (int i = 0; i < KEYS.length; i++) {
			assertEquals(prefs.getBooleanValueForSetting(KEYS[i]), ((CheckBox) again.findViewById(BOXES[i])).isChecked());
		}
	}

	@Test
	public void theListsDownloadIconsOnlyWhileLoadIconsIsOn() {
		// The setting is switched off before startMain, so the list's first draw already sees it
		// off.
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("load_app_icon", false);
		TabMainActivity main = startMain();
		ListView list = ((RecommendActivity) child(child(main))).findViewById(R.id.recommend_listview);
		// Both conditions are needed: the adapter must hold game rows, and those rows must be laid
		// out as children before getChildAt(1) can be read.
		waitFor(() -> list.getCount() > 2 && list.getChildCount() > 2);
		// Two seconds of main-looper time give any icon fetch the chance to finish, so a
		// placeholder that is still shown afterwards means nothing was fetched.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.bg_game_icon, iconShown(list));

		// on again, the list's next redraw fetches them
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("load_app_icon", true);
		((BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		waitFor(() -> iconShown(list) != R.drawable.bg_game_icon);
	}

	/** the resource the first game row's icon was made from: the placeholder, or none for a fetched one */
	private static int iconShown(ListView list) {
		// Child 1 is the first game row after the header; getCreatedFromResId gives the drawable's
		// resource id, or 0 for a drawable not made from a resource.
		return shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.game_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void cleaningTheCacheAsksThenEmptiesTheImageCacheOfAnySize() throws Exception {
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("load_app_icon", false); // the lists cache none
		File cache = new File(Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE);
		// mkdirs creates the folder if it is missing; the three icons are written into it before
		// the screen opens.
		cache.mkdirs();
		for (String icon : new String[] { "icon1", "icon2", "icon3" }) {
			Files.write(new File(cache, icon).toPath(), new byte[1024]); // a few KB round to 0.00 MB
		}
		KuaiWanSettingActivity settings = open(startMain(), R.id.layout_setting, KuaiWanSettingActivity.class);
		settings.findViewById(R.id.button_clean_up_cache).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Cleaning first asks for confirmation; nothing is deleted until the positive button is
		// clicked.
		assertEquals(app().getString(R.string.clean_up_cache_confirm), ((TextView) ask.findViewById(R.id.content)).getText().toString());
		ask.findViewById(R.id.positive_button).performClick();
		// After the confirmation, the latest dialog is the progress dialog shown while the cache
		// is cleaned.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cleaning finishes asynchronously, and the success toast is the signal that it is done;
		// by then the progress dialog has closed.
		waitFor(() -> app().getString(R.string.clean_up_cache_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		// The folder itself stays; only its files are gone.
		assertEquals(0, cache.list().length);
	}

	private static FeedbackActivity write(TabMainActivity main, String content, String contact) {
		FeedbackActivity feedback = open(main, R.id.layout_feedback, FeedbackActivity.class);
		((TextView) feedback.findViewById(R.id.feedback_content)).setText(content);
		((TextView) feedback.findViewById(R.id.feedback_qq)).setText(contact);
		// The feedback_qq field is where the contact is typed; the screen is returned so callers
		// can check whether it finished.
		feedback.findViewById(R.id.btn_submit).performClick();
		return feedback;
	}

	private static JSONObject received(String content) {
		// The first received entry whose content matches is returned, or null if none has arrived
		// yet, so waitFor can poll until the server has it.
		for (JSONObject f : FeedbackApi.received) {
			if (f.optString("content").equals(content)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void feedbackIsSentWithItsContactAndKept() {
		TabMainActivity main = startMain();
		// The test waits until the online token is set, so the feedback is sent with a token and
		// the value can be compared.
		waitFor(() -> TempConstants.online_token.length() > 0);
		String token = TempConstants.online_token;
		FeedbackActivity feedback = write(main, "希望多些街机游戏", "player@example.com");
		// The thank-you toast and the finishing screen are checked before the server's copy
		// arrives, so the screen does not wait for the request to be answered.
		assertEquals("反馈已提交，非常感谢您对我们的支持！", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
		waitFor(() -> received("希望多些街机游戏") != null);
		JSONObject kept = received("希望多些街机游戏");
		// The contact typed in the feedback_qq field reaches the server as email, and the token
		// sent is the current online_token.
		assertEquals("player@example.com", kept.optString("email"));
		assertEquals(token, kept.optString("online_token"));
	}

	@Test
	public void anEmptyFeedbackOrABadContactIsNotSent() {
		TabMainActivity main = startMain();
		// A valid contact with empty content is refused with a toast, and the screen stays open.
		FeedbackActivity empty = write(main, "", "12345678");
		assertEquals("别忘了吼两嗓子哦!", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		// The same digits-only contact is accepted elsewhere; this text is refused as a contact.
		FeedbackActivity badContact = write(main, "好玩", "not a contact");
		assertEquals(app().getString(R.string.feedback_error), ShadowToast.getTextOfLatestToast());
		assertFalse(badContact.isFinishing());
	}

	@Test
	public void aRefusedTokenLogsInSilentlyAndSendsAgain() {
		TabMainActivity main = startMain();
		waitFor(() -> TempConstants.online_token.length() > 0);
		// Overwriting the shared token with a value the server refuses makes the first submission
		// fail.
		TempConstants.online_token = "expired";
		write(main, "攻略再多一些", "12345678");
		waitFor(() -> received("攻略再多一些") != null);
		String token = received("攻略再多一些").optString("online_token");
		assertFalse(token.equals("expired"));
		// The resent feedback carries the new token from the silent login, and that token has also
		// replaced the one in TempConstants.
		assertEquals(TempConstants.online_token, token);
	}

	private static KwFlingGallery lastPage(HelpActivity help) {
		KwFlingGallery pages = help.findViewById(R.id.shot_img_show_gallery);
		// Position 2 is the page the help tests treat as the last one; the wait lets the gallery
		// settle there before a fling or a tap.
		pages.setSelection(2);
		waitFor(() -> pages.getFirstVisiblePosition() == 2);
		return pages;
	}

	@Test
	public void helpFromTheMenuLeadsBackToTheSameMainScreen() throws Exception {
		TabMainActivity main = startMain();
		Activity hall = child(main);
		HelpActivity help = open(main, R.id.layout_help, HelpActivity.class);
		assertEquals("from_menu", help.getIntent().getStringExtra("from_flag"));
		// A leftward fling (from x 300 to 100, velocity -2000) past that page finishes help
		// without starting any screen.
		lastPage(help).onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0), -2000, 0);
		assertTrue(help.isFinishing());
		assertNull(shadowOf(help).getNextStartedActivity());

		// A second help screen is built from the same intent to test the other exit, the button on
		// the last page.
		HelpActivity again = Robolectric.buildActivity(HelpActivity.class, help.getIntent()).setup().get();
		lastPage(again).getSelectedView().findViewById(R.id.experience).performClick();
		Intent back = shadowOf(again).getNextStartedActivity();
		// singleTask: the running main screen takes the intent instead of a second one starting
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				app().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
		// The intent is handed to the running main screen by hand, the way the system would
		// deliver it to a singleTask activity.
		main.onNewIntent(back);
		// The hall child is the same instance, so returning from help did not rebuild the main
		// screen.
		assertTrue(child(main) == hall);
	}

	@Test
	public void aboutShowsTheVersionAndTheText() throws Exception {
		AboutActivity about = open(startMain(), R.id.layout_about, AboutActivity.class);
		String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		String text = app().getString(R.string.about_content);
		// The about text is expected to contain the package's versionName, so that string has to
		// change when the version does.
		assertTrue(text.contains(version));
		// shows() searches the whole decor view for a TextView whose complete text equals the
		// about text.
		assertTrue(shows((ViewGroup) about.getWindow().getDecorView(), text));
		about.findViewById(R.id.btn_ok_about).performClick();
		assertTrue(about.isFinishing());
	}

	private static boolean shows(ViewGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// && binds tighter than ||, so a view matches if it is a TextView with exactly this
			// text, or a group that contains one at any depth; the search stops at the first
			// match.
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)
					|| v instanceof ViewGroup && shows((ViewGroup) v, text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void quitCountsTheDownloadsThenPausesThemAndReleasesTheEngine() throws Exception {
		System.setProperty("p2p.rate", "1024");
		TabMainActivity main = startMain();
		// the host's part: hand the real service's binder to the app, as binding would
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		((KuaiWanApplication) app()).getServiceConnection().onServiceConnected(
				new ComponentName(app(), DownloadService.class), service.onBind(new Intent()));
		ListView list = ((RecommendActivity) child(child(main))).findViewById(R.id.recommend_listview);
		// Both conditions are needed: the list must hold a game, and the download engine must have
		// started after the service was connected.
		waitFor(() -> list.getCount() > 2 && DownloadTaskManager.IS_INIT);
		// a game the user is downloading
		DownloadApp game = new DownloadApp((Asset) list.getItemAtPosition(1));
		service.startDownload(game, (url, state) -> { }, false);
		// The quit dialog counts the downloads that are running, so the test waits until the
		// manager lists this one.
		waitFor(() -> DownloadTaskManager.getInstance().getDownloadingAppList().size() == 1);

		pick(main, R.id.layout_quit);
		Dialog ask = ShadowDialog.getLatestDialog();
		// The dialog text includes the count of running downloads, here [1].
		assertTrue(((TextView) ask.findViewById(R.id.content)).getText().toString().contains("[1]"));
		ask.findViewById(R.id.positive_button).performClick();
		// After confirming, the game's record is stored in state 2, the same state a pause leaves
		// in MyGamesTest, and the engine flags show it was released.
		assertEquals(2, KuaiWanDb.getInstance(app()).getAppStateByAppId(game.appId));
		assertFalse(DownloadTaskManager.IS_INIT);
		assertTrue(DownloadTaskManager.IS_UNINIT);
		assertTrue(main.isFinishing());
	}
}
