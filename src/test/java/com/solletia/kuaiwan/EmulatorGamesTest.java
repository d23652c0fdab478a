/*
 * Covers the emulator games: the flash, arcade ROM and PSP tabs, emulator apk downloads, game
 * fetches through the launcher screens, the intents handed to each emulator, the start reports
 * posted to the server, entry from other apps through GeneralizeActivity, and starting and
 * deleting games from My Games. Which emulators are present is set per test by installing packages
 * with version codes before any screen starts. The helpers tabs, list, play, fetch and launch
 * chain the usual path: open a tab, wait for its four games, tap a row, run the launcher until it
 * finishes, then take the emulator intent it started. FlashApi.docs collects the JSON reports the
 * server received; setUp clears it and binds the download service, and tearDown destroys that
 * service.
 */
package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.MyGamesTest.idle;
import static com.solletia.kuaiwan.MyGamesTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.flash.FlashActivity;
import com.solletia.kuaiwan.flash.FlashLauncherActivity;
import com.solletia.kuaiwan.flash.FlashProgressDialog;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.GeneralizeActivity;
import com.solletia.kuaiwan.flash.PspActivity;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomActivity;
import com.solletia.kuaiwan.flash.RomLauncherActivity;
import com.solletia.kuaiwan.flash.TabFlashRomActivity;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.player.util.DownloadTaskManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import storeserver.FlashApi;

public class EmulatorGamesTest extends StoreTestCase {

	/**
	 * Folder where downloaded game files land; it is cut from paths when they are compared below.
	 */
	private static final String DL = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE;

	@Before
	public void setUp() {
		DownloadTest.host();
		FlashApi.docs.clear();
	}

	@After
	public void tearDown() {
		System.clearProperty("p2p.rate");
		DownloadTest.service.destroy();
	}

	@Test
	public void theTabsListTheirGamesAndARowOpensItsPage() throws Exception {
		// All three emulators are installed, so no tab has an emulator to fetch first.
		installPackage("com.solletia.kuaiwan.ion", 5);
		installPackage("com.seleuco.mame4all", 3);
		installPackage("com.solletia.kuaiwan.psp", 2);
		TabFlashRomActivity tabs = tabs(0);
		ListView flash = list(tabs, FlashActivity.class, "小游戏游戏1");
		// Position 1 is the second game, app id 132; the detail page receives 112 as from_flag
		// when opened from here.
		flash.performItemClick(null, 1, 0);
		Intent detail = shadowOf((Activity) child(tabs)).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(112, detail.getIntExtra("from_flag", 0));
		assertEquals(132, ((Asset) detail.getSerializableExtra("data")).appId);
		tabs.findViewById(R.id.flash_rom_rom).performClick();
		list(tabs, RomActivity.class, "街机游戏1");
		tabs.findViewById(R.id.flash_rom_psp).performClick();
		list(tabs, PspActivity.class, "PSP游戏1");
		// Switching tabs writes the choice back into the static flash_rom_tab, so the main screen
		// reopens on PSP.
		assertEquals(2, TabMainActivity.flash_rom_tab);
	}

	@Test
	public void aMissingEmulatorIsDownloadedWithItsProgressThenInstalled() throws Exception {
		// Only the arcade emulator is installed, so the flash tab finds its emulator missing.
		installPackage("com.seleuco.mame4all", 3);
		TabFlashRomActivity tabs = tabs(1);
		View bar = tabs.findViewById(R.id.flash_rom_progressbar);
		TextView text = tabs.findViewById(R.id.flash_rom_text);
		// Waits for the version check's qvod link for the flash emulator and for the engine, since
		// its download needs both.
		waitFor(() -> Config.FLASH_ION_P2P_URL.startsWith("qvod:") && DownloadTaskManager.IS_INIT);
		assertEquals(View.GONE, bar.getVisibility()); // the arcade emulator is there
		tabs.findViewById(R.id.flash_rom_flash).performClick();
		// The tab click posts its work, and idling the main looper lets the progress bar appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(app().getString(R.string.no_emulator_flash), text.getText().toString());

		Intent installer = DownloadTest.started();
		File apk = new File(Config.SDCARD_PATH_FLASH_ION);
		assertEquals(Uri.fromFile(apk), installer.getData());
		// The emulator apk at SDCARD_PATH_FLASH_ION must equal the server's file for its link.
		assertArrayEquals(DownloadTest.storeFile(Config.FLASH_ION_P2P_URL), Files.readAllBytes(apk.toPath()));
		waitFor(() -> bar.getVisibility() == View.GONE);
		// The arcade emulator was already installed, so nothing was downloaded for it.
		assertFalse(new File(Config.SDCARD_PATH_ROM_EMULATOR).exists());
	}

	@Test
	public void aFlashGameFetchesItsSwfAndConfigThenStartsThePlayerAndAtOnceNextTime() throws Exception {
		installPackage("com.solletia.kuaiwan.ion", 5);
		ListView list = list(tabs(0), FlashActivity.class, "小游戏游戏1");
		// On the first play the game has no files yet, so it goes through FlashLauncherActivity,
		// which shows 100% once fetched and then starts the player.
		play(list);
		Intent launcher = DownloadTest.started();
		assertEquals(FlashLauncherActivity.class.getName(), launcher.getComponent().getClassName());
		Activity shown = launch(launcher);
		assertEquals("100%", ((TextView) shown.findViewById(R.id.flash_launcher_rate)).getText().toString());

		Intent player = DownloadTest.started();
		assertEquals("com.solletia.kuaiwan.ion.IonFlashActivity", player.getComponent().getClassName());
		String swf = player.getStringExtra("swf_path");
		// The swf is saved under its game id, 131, in the download folder.
		assertEquals(DL + "131.swf", swf);
		assertArrayEquals(DownloadTest.storeFile(((Asset) list.getItemAtPosition(0)).p2pUrl), Files.readAllBytes(new File(swf).toPath()));
		// swf_config carries the config JSON, and its data names the joystick picture.
		assertEquals("http://img.gamestore.example/joystick.png",
				new JSONObject(player.getStringExtra("swf_config")).getJSONObject("data").getString("joystick_img"));
		// help_img is a local file holding the same bytes as the joystick picture the server
		// serves.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/joystick.png").toPath()),
				Files.readAllBytes(new File(player.getStringExtra("help_img")).toPath()));
		assertFalse(player.getBooleanExtra("is_tv", true));
		// density is the device height over 1280.
		assertEquals(Config.DEVICE_HEIGHT / 1280f, player.getFloatExtra("density", -1), 0.001);
		waitFor(() -> FlashApi.docs.size() == 1);
		// One EmulatorGameStart report with the game id, type flash and the installed version 5.
		assertEquals(new JSONObject("{doc_type:EmulatorGameStart,game_id:'131',emulator_type:flash,emulator_version:5}").toString(),
				new JSONObject(FlashApi.docs.get(0)).toString());

		// The second play goes straight to the player, with no launcher, and reports again.
		play(list);
		assertEquals("com.solletia.kuaiwan.ion.IonFlashActivity", DownloadTest.started().getComponent().getClassName());
		waitFor(() -> FlashApi.docs.size() == 2);
	}

	@Test
	public void romAndPspGamesAreFetchedThenStartInTheirEmulators() throws Exception {
		installPackage("com.seleuco.mame4all", 3);
		installPackage("com.solletia.kuaiwan.psp", 2);
		TabFlashRomActivity tabs = tabs(1);
		play(list(tabs, RomActivity.class, "街机游戏1"));
		launch(DownloadTest.started());
		Intent mame = DownloadTest.started();
		assertEquals("com.seleuco.mame4all.MAME4all", mame.getComponent().getClassName());
		// MAME receives the rom's file name, and the zip has been placed in SDCARD_PATH_ROM.
		assertEquals("135.zip", mame.getStringExtra("rom_name"));
		assertTrue(new File(Config.SDCARD_PATH_ROM + "135.zip").isFile());

		tabs.findViewById(R.id.flash_rom_psp).performClick();
		play(list(tabs, PspActivity.class, "PSP游戏1"));
		launch(DownloadTest.started());
		Intent psp = DownloadTest.started();
		assertEquals("com.solletia.kuaiwan.psp.QvodPSPActivity", psp.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, psp.getAction());
		// The PSP emulator receives a view intent with the cso path in the download folder.
		assertEquals(DL + "139.cso", psp.getStringExtra("game_path"));
		assertTrue(new File(DL + "139.cso").isFile());
		waitFor(() -> FlashApi.docs.size() == 2);
		// containsAll ignores order, as the two reports may reach the server either way round.
		assertTrue(FlashApi.docs.toString(), FlashApi.docs.containsAll(Arrays.asList(
				"{\"doc_type\":\"EmulatorGameStart\",\"game_id\":\"135\",\"emulator_type\":\"rom\",\"emulator_version\":3}",
				"{\"doc_type\":\"EmulatorGameStart\",\"game_id\":\"139\",\"emulator_type\":\"psp\",\"emulator_version\":2}")));
	}

	@Test
	public void theFpsReceiverPostsWhatAnEmulatorSends() {
		String fps = "{\"doc_type\":\"EmulatorFps\",\"game_id\":\"131\",\"fps\":30}";
		// A broadcast without content posts nothing; only the second one's document arrives,
		// unchanged.
		app().sendBroadcast(new Intent("com.solletia.kuaiwan.flash.FpsStatisticReceiver"));
		app().sendBroadcast(new Intent("com.solletia.kuaiwan.flash.FpsStatisticReceiver").putExtra("content", fps));
		waitFor(() -> FlashApi.docs.size() == 1);
		assertEquals(fps, FlashApi.docs.get(0));
	}

	@Test
	public void anotherAppsGameOpensItsLauncherOrTheEmulatorTab() throws Exception {
		Config.DEVICE_HEIGHT = 0; // a process that another app started: the splash has not run
		// With no emulator installed, the game goes to the main screen and flash_rom_tab is set to
		// its tab: 0 for flash, 1 for rom.
		assertEquals(TabMainActivity.class.getName(), generalize("flash").getComponent().getClassName());
		assertEquals(0, TabMainActivity.flash_rom_tab);
		assertEquals(TabMainActivity.class.getName(), generalize("rom").getComponent().getClassName());
		assertEquals(1, TabMainActivity.flash_rom_tab);

		installPackage("com.seleuco.mame4all", 3);
		Intent rom = generalize("rom");
		// With the emulator installed, the game goes to its launcher carrying a DownloadApp for
		// the first rom game, app id 135.
		assertEquals(RomLauncherActivity.class.getName(), rom.getComponent().getClassName());
		assertEquals(135, ((DownloadApp) rom.getSerializableExtra("downloadApp")).appId);
		installPackage("com.solletia.kuaiwan.ion", 5);
		assertEquals(FlashLauncherActivity.class.getName(), generalize("flash").getComponent().getClassName());
		// for wifi downloads only, the screen of its own shows the wifi choices instead
		DownloadTest.network(ConnectivityManager.TYPE_MOBILE);
		// Built directly rather than through generalize, which requires the activity to finish.
		Robolectric.buildActivity(GeneralizeActivity.class, new Intent().putExtra("gameinfo", gameinfo("flash"))).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SystemMsgDialogThreeButton && dialog.isShowing());
		// on wifi the player starts, scaled to the screen
		DownloadTest.network(ConnectivityManager.TYPE_WIFI);
		launch(generalize("flash"));
		// Even with DEVICE_HEIGHT zeroed, the scale is the display's real height over 1280.
		assertEquals(app().getResources().getDisplayMetrics().heightPixels / 1280f,
				DownloadTest.started().getFloatExtra("density", 0), 0.001);
	}

	@Test
	public void aFlashGameFromAnotherAppWithoutThePlayerGetsItDownloadedAndInstalled() throws Exception {
		Config.FLASH_ION_P2P_URL = ""; // as in a new process: the version check has not answered yet
		System.setProperty("p2p.rate", "16384");
		// The intent GeneralizeActivity produced opens the flash tab, whose missing player starts
		// downloading.
		TabFlashRomActivity tabs = child(Robolectric.buildActivity(TabMainActivity.class, generalize("flash")).setup().get());
		ProgressBar bar = tabs.findViewById(R.id.flash_rom_progressbar);
		// Rate 16384 keeps the download slow enough for partial progress to be seen.
		waitFor(() -> bar.getProgress() > 0);
		assertEquals(Uri.fromFile(new File(Config.SDCARD_PATH_FLASH_ION)), DownloadTest.started().getData());
		waitFor(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void theFlashProgressDialogShowsItsProgress() {
		FlashProgressDialog dialog = new FlashProgressDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.show();
		// The dialog's first content child must hold a ProgressBar as its first view.
		ViewGroup shown = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shown.getChildAt(0) instanceof ProgressBar);
	}

	@Test
	public void myGamesStartsSayWhatIsMissing() throws Exception {
		TabMainActivity main = startMain();
		// The PSP emulator's link and the engine must be ready before startGame can fetch the
		// emulator.
		waitFor(() -> Config.PSP_EMULATOR_P2P_URL.startsWith("qvod:") && DownloadTaskManager.IS_INIT);
		// Without the PSP emulator, startGame shows no_emulator_psp and downloads the emulator,
		// whose installer then opens.
		PspUtils.startGame(main, "139");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app().getString(R.string.no_emulator_psp), toast());
		assertEquals(Uri.fromFile(new File(Config.SDCARD_PATH_PSP_ION)), DownloadTest.started().getData());
		installPackage("com.solletia.kuaiwan.psp", 2);
		PspUtils.startGame(main, "139"); // its file is gone: nothing starts
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		installPackage("com.solletia.kuaiwan.ion", 5);
		FlashUtils.startGame(main, "135"); // no flash game: no config
		// The no-config toast arrives asynchronously, so its text is waited for.
		waitFor(() -> app().getString(R.string.flash_no_config).equals(toast()));
	}

	@Test
	public void myGamesStartsTheDownloadedGamesInTheirEmulatorsAndDeleteRemovesTheirFiles() throws Exception {
		installPackage("com.solletia.kuaiwan.ion", 5);
		installPackage("com.seleuco.mame4all", 3);
		installPackage("com.solletia.kuaiwan.psp", 2);
		TabFlashRomActivity tabs = tabs(0);
		fetch(list(tabs, FlashActivity.class, "小游戏游戏1"));
		tabs.findViewById(R.id.flash_rom_rom).performClick();
		fetch(list(tabs, RomActivity.class, "街机游戏1"));
		tabs.findViewById(R.id.flash_rom_psp).performClick();
		fetch(list(tabs, PspActivity.class, "PSP游戏1"));
		// All three fetched games must reach state 4 before My Games lists them as downloaded.
		waitFor(() -> DownloadTest.db().getDownloadAppList().stream().allMatch(a -> a.state == 4));
		MyGameActivity games = MyGamesTest.page((TabMainActivity) tabs.getParent(), R.id.tab_mykuaiwan_mygame);
		String shown = "";
		// The three games sit at rows 2 to 4, in flash, rom, psp order, as the expected string
		// shows.
		for (int i = 2; i < 5; i++) {
			row(games, i).findViewById(R.id.downloaded_op_button).performClick();
			Intent go = DownloadTest.started();
			// Each emulator gets only one of the three extras; the others concatenate as null and
			// are removed, as is the folder prefix.
			shown += go.getComponent().getClassName() + " " + (go.getStringExtra("swf_path") + go.getStringExtra("rom_name")
					+ go.getStringExtra("game_path")).replace("null", "").replace(DL, "") + ", ";
		}
		assertEquals("com.solletia.kuaiwan.ion.IonFlashActivity 131.swf, com.seleuco.mame4all.MAME4all 135.zip, "
				+ "com.solletia.kuaiwan.psp.QvodPSPActivity 139.cso, ", shown);
		// Files each game leaves: the flash game's swf, config and .p, the rom's .rom and its zip
		// in the ROM folder, and the psp game's cso.
		String[] files = { DL + "131.swf", DL + "131.config", DL + "131.p", DL + "135.rom", Config.SDCARD_PATH_ROM + "135.zip", DL + "139.cso" };
		for (String f : files) {
			assertTrue(f, new File(f).isFile());
		}
		// Each delete removes row 2, so the next game moves up into it; three rounds empty the
		// list.
		for (int i = 0; i < 3; i++) {
			// Tapping the row and idling the looper brings up its delete button.
			row(games, 2).findViewById(R.id.downloaded_layout).performClick();
			idle();
			MyGamesTest.touch(row(games, 2).findViewById(R.id.downloaded_op_delete));
			MyGamesTest.ok();
		}
		assertTrue(DownloadTest.db().getDownloadAppList().isEmpty());
		for (String f : files) {
			assertFalse(f, new File(f).exists());
		}
	}

	/** The main screen opened on the emulator games' tab. */
	private static TabFlashRomActivity tabs(int tab) {
		// Set before startMain because the tab host reads it when it starts.
		TabMainActivity.flash_rom_tab = tab;
		return child(startMain());
	}

	/** The tab's list, loaded, checked by its first game. */
	private static ListView list(TabFlashRomActivity tabs, Class<?> screen, String first) {
		Activity child = child(tabs);
		assertEquals(screen, child.getClass());
		ListView list = child.findViewById(R.id.recommend_listview);
		// The adapter wraps header and footer views, so the wrapped count of 4 games shows the
		// page has loaded.
		waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 4 && DownloadTaskManager.IS_INIT);
		assertEquals(first, ((Asset) list.getItemAtPosition(0)).appName);
		return list;
	}

	/** Taps the first row's button. */
	private static void play(ListView list) {
		// A fresh row view is built for position 0 rather than found on screen, so no layout pass
		// is needed.
		list.getAdapter().getView(0, null, list).findViewById(R.id.gamelist_item_btn).performClick();
	}

	/** Gets the first row's game through its launcher, which then starts it. */
	private static void fetch(ListView list) throws Exception {
		play(list);
		launch(DownloadTest.started());
		// The second started intent is the emulator's; taking it keeps it from answering the next
		// started call.
		DownloadTest.started();
	}

	/** Runs the launcher until it has the game and leaves, as Android pauses a finished screen. */
	private static Activity launch(Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		// The launcher finishes once it has the game; pausing it afterwards runs the onPause that
		// Android gives a finished screen.
		waitFor(() -> c.get().isFinishing());
		return c.pause().get();
	}

	/** The intent GeneralizeActivity leaves with for the first game of the class. */
	private static Intent generalize(String gameClass) throws Exception {
		Activity a = Robolectric.buildActivity(GeneralizeActivity.class, new Intent().putExtra("gameinfo", gameinfo(gameClass))).setup().get();
		// GeneralizeActivity must finish after handing off, so its next started intent is the
		// result.
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	private static String gameinfo(String gameClass) throws Exception {
		try (InputStream in = new URL("http://stc2.mobi.gamestore.example/game/" + gameClass + "/list/?pagenum=1&pagesize=1").openStream()) {
			JSONObject game = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data").getJSONArray("games").getJSONObject(0);
			// The game is wrapped under data, the shape the gameinfo extra is read in.
			return new JSONObject().put("data", game).toString();
		}
	}

	private static String toast() {
		// Reads the text from the app's custom toast layout, under toast_content.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_content)).getText().toString();
	}
}
