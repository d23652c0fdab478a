/*
 * Runs the game download flow end to end against the store server: hall and album rows, the game
 * detail page, the download service and P2P engine, and the notification and package managers.
 * host plays the host's side, with wifi, cleared server records and a created service bound
 * through the application's connection, and other test classes reuse it along with db, record,
 * storeFile, started, hall, rowButton and detail. Assertions read database state codes, the
 * server's start, finish and cancel records, and the bytes written to the card. tearDown destroys
 * the shared service so no poll thread outlives a test.
 */
package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.GameDetailTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.player.util.DownloadTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storeserver.DownloadApi;

public class DownloadTest extends StoreTestCase {

	/**
	 * Static so DownloadRulesTest and EmulatorGamesTest destroy the same instance; host replaces
	 * it each time.
	 */
	static DownloadService service;
	/**
	 * Where the first hall game is written; while it downloads, its part file carries an extra
	 * .!mv suffix.
	 */
	static final String GAME01 = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "com.example.game01.apk";

	/** The host's part: a mounted card with room, wifi, the download service bound. */
	@Before
	public void setUp() {
		host();
	}

	static void host() {
		network(ConnectivityManager.TYPE_WIFI);
		// Clearing earlier records makes checks like size() == 2 count only this test's calls.
		DownloadApi.records.clear();
		// The created service is handed to the application's connection by hand, so code that
		// reaches the service through the application gets this instance.
		service = Robolectric.buildService(DownloadService.class).create().get();
		((KuaiWanApplication) app()).getServiceConnection()
				.onServiceConnected(new ComponentName(app(), DownloadService.class), service.onBind(new Intent()));
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks the given network type as connected; TYPE_MOBILE is what brings the wifi-only
		// rules into play.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** As quitting does: pauses the tasks, ends the poll thread and the engine. */
	@After
	public void tearDown() {
		// Clears the rate that detail and some tests set, so it does not carry into the next test.
		System.clearProperty("p2p.rate");
		service.destroy();
	}

	static KuaiWanDb db() {
		return KuaiWanDb.getInstance(app());
	}

	static DownloadApp record(int appId) {
		// Scans every stored record and gives null when the game has none.
		return db().getDownloadAppList().stream().filter(a -> a.appId == appId).findFirst().orElse(null);
	}

	static byte[] storeFile(String p2pUrl) throws Exception {
		// The second '|' field of the P2P link names the file on the file server, whose bytes a
		// finished download must equal.
		try (InputStream in = new URL("http://files.gamestore.example/p2p/" + p2pUrl.split("\\|")[1]).openStream()) {
			return in.readAllBytes();
		}
	}

	static Intent started() {
		// Peeking keeps the intent while waiting; the get then consumes it, so each call takes
		// exactly one started activity, in order.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The hall's recommended list, loaded, with the engine ready. */
	static RecommendActivity hall() {
		TabGameHallActivity group = child(startMain());
		RecommendActivity hall = child(group);
		ListView list = hall.findViewById(R.id.recommend_listview);
		// More than 10 rows means the game page has loaded, and downloads also need the engine
		// flag set.
		waitFor(() -> list.getAdapter().getCount() > 10 && DownloadTaskManager.IS_INIT);
		return hall;
	}

	/** The button of the row showing this game, scrolled to the top. */
	static Button rowButton(RecommendActivity hall, String name) {
		ListView list = hall.findViewById(R.id.recommend_listview);
		// The search starts at position 1; a name not in the list runs past the end and throws.
		int pos = 1;
		while (!((Asset) list.getItemAtPosition(pos)).appName.equals(name)) {
			pos++;
		}
		// Scrolling the row to the top and letting the looper run for 50 ms lays it out as child
		// 0, whose button is returned.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(0).findViewById(R.id.gamelist_item_btn);
	}

	@Test
	public void aHallRowDownloadsTheGameWithANotificationAndOpensTheInstaller() throws Exception {
		Button btn = rowButton(hall(), "植物大战僵尸");
		// The label changes on the click itself, before any network answer.
		assertEquals("下载", btn.getText().toString());
		btn.performClick();
		assertEquals("下载中", btn.getText().toString());
		// App id 101 is this game; state 1 is downloading.
		assertEquals(1, db().getAppStateByAppId(101));
		NotificationManager notes = app().getSystemService(NotificationManager.class);
		// Notification 1 uses a custom content view; inflating it lets the count line be read.
		View note = shadowOf(notes).getNotification(1).contentView.apply(app(), null);
		assertEquals("1 个游戏正在下载", ((TextView) note.findViewById(R.id.download_info)).getText().toString());

		// Finished means state 4 plus both server records, start and finish.
		waitFor(() -> db().getAppStateByAppId(101) == 4 && DownloadApi.records.size() == 2);
		String id = record(101).downloadId;
		// Both records carry the record's downloadId, start first.
		assertEquals("[start 101 " + id + ", finish 101 " + id + "]", DownloadApi.records.toString());
		// The running notification is removed once nothing is downloading.
		assertNull(shadowOf(notes).getNotification(1));
		File file = new File(GAME01);
		assertArrayEquals(storeFile(record(101).p2pUrl), Files.readAllBytes(file.toPath()));
		// Finishing opens the package installer on the apk file itself.
		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void aZipGameIsUnpackedAndItsApkInstalled() {
		rowButton(hall(), "涂鸦跳跃").performClick();
		// A zip game ends in state 7 once its apk has been unpacked under
		// KuaiWan/games/<package>/.
		waitFor(() -> db().getAppStateByAppId(106) == 7);
		File apk = new File(Config.SDCARD_ROOT_PATH + "/KuaiWan/games/com.example.game06/com.example.game06.apk");
		assertTrue(apk.isFile());
		assertEquals(Uri.fromFile(apk), started().getData());
	}

	@Test
	public void aFinishedGameInstallsFromItsRowAndAnInstalledOneStarts() throws Exception {
		DownloadApp done = DownloadRulesTest.game(1);
		// A stored finished record with an apk path makes its row offer install instead of
		// download.
		done.state = 4;
		done.apkFilePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "com.example.game02.apk";
		db().saveDownloadApp(done);
		// game03 installed with a main launcher activity makes its row offer start; the filter
		// needs both action and category for the launch intent to resolve.
		installPackage("com.example.game03", 12);
		ComponentName game = new ComponentName("com.example.game03", "com.example.game03.Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(game, launcher);

		RecommendActivity hall = hall();
		Button install = rowButton(hall, "愤怒的小鸟");
		assertEquals("安装", install.getText().toString());
		install.performClick();
		// Install opens the installer on the stored apk path.
		assertEquals(Uri.fromFile(new File(done.apkFilePath)), started().getData());
		Button start = rowButton(hall, "水果忍者");
		assertEquals("启动", start.getText().toString());
		start.performClick();
		// Start launches the installed game's launcher activity.
		assertEquals(game, started().getComponent());
	}

	@Test
	public void withoutWifiTheRowOffersTheWifiSettingsInsteadOfDownloading() {
		network(ConnectivityManager.TYPE_MOBILE);
		RecommendActivity hall = hall();
		rowButton(hall, "神庙逃亡").performClick();
		// A three-button dialog appears and no record is made; -1 is what the database gives for a
		// game without one, as after a delete.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SystemMsgDialogThreeButton && dialog.isShowing());
		assertEquals(-1, db().getAppStateByAppId(104));
		// The positive button opens the system wireless settings.
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals("android.settings.WIRELESS_SETTINGS", started().getAction());

		// with the setting off, the same tap downloads over mobile data
		KuaiWanPrefs.getInstance(app()).putBooleanValueForSetting("only_wifi_download", false);
		rowButton(hall, "神庙逃亡").performClick();
		// This time a record is made in state 1, downloading.
		assertEquals(1, db().getAppStateByAppId(104));
	}

	@Test
	public void withoutWifiAnAlbumsRowOffersTheWifiSettingsToo() {
		network(ConnectivityManager.TYPE_MOBILE);
		Album casual = new Album();
		casual.slug = "casual";
		AlbumItemActivity album = Robolectric.buildActivity(AlbumItemActivity.class,
				new Intent(app(), AlbumItemActivity.class).putExtra("item", casual)).setup().get();
		ListView games = album.findViewById(R.id.album_listview);
		// The casual album lists 15 games; row 0 is app id 101.
		waitFor(() -> GameHallTest.games(games) == 15);
		GameHallTest.row(games, 0).findViewById(R.id.gamelist_item_btn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SystemMsgDialogThreeButton && dialog.isShowing());
		assertEquals(-1, db().getAppStateByAppId(101));
	}

	@Test
	public void aDownloadStartedAsThePollStopsReachesItsFinishedRecord() {
		System.setProperty("p2p.rate", "0");
		RecommendActivity hall = hall();
		int[] rounds = { 0 };
		// The service's handler is replaced by one that counts the poll's round messages and
		// swallows every message.
		service.setHandler(new Handler(Looper.getMainLooper(), m -> {
			rounds[0] += m.what == 4109 ? 1 : 0; // the poll's rounds
			return true;
		}));
		rowButton(hall, "植物大战僵尸").performClick();
		// nothing has run since, so the poll stops after its 11th round: the next game starts in its last second
		waitFor(() -> rounds[0] == 11);
		// The first game has finished by the 11th round.
		assertEquals(4, db().getAppStateByAppId(101));
		rowButton(hall, "愤怒的小鸟").performClick();
		// Were the new task dropped by the stopping poll, 102 would never reach 4 and this wait
		// would not end.
		waitFor(() -> db().getAppStateByAppId(102) == 4);
	}

	/** The first hall game's page, the engine ready, downloads slowed to this rate (bytes/s). */
	static GameDetailActivity detail(String rate) {
		// The rate is a system property the download side reads; setting it before the page opens
		// slows this download so its progress can be watched.
		System.setProperty("p2p.rate", rate);
		GameDetailActivity detail = GameDetailTest.openFromHall();
		waitFor(() -> DownloadTaskManager.IS_INIT);
		// Download is clicked at once, so callers find the game already in state 1.
		detail.findViewById(R.id.btn_detail_download).performClick();
		return detail;
	}

	@Test
	public void theDetailPageShowsTheProgressAndPausesAndResumesFromWhereItWas() throws Exception {
		// 16384 bytes/s keeps the download running long enough to pause it midway.
		GameDetailActivity detail = detail("16384");
		assertEquals(View.GONE, detail.findViewById(R.id.btn_detail_download).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rlt_progress).getVisibility());
		assertEquals(1, db().getAppStateByAppId(101));
		ProgressBar bar = detail.findViewById(R.id.pb_detail_download);
		waitFor(() -> bar.getProgress() > 0);
		// The percent label follows the bar's value.
		assertEquals(bar.getProgress() + "%", text(detail, R.id.tv_progress));

		Button pause = detail.findViewById(R.id.btn_detail_pause);
		pause.performClick();
		// The same button pauses: state 2, the paused label, and its background turns into the
		// restart picture.
		assertEquals(2, db().getAppStateByAppId(101));
		assertEquals("已暂停", text(detail, R.id.tv_progress));
		assertEquals(R.drawable.btn_detail_download_restart, shadowOf(pause.getBackground()).getCreatedFromResId());
		File part = new File(GAME01 + ".!mv");
		// The part file's size, read now and again after 1.5 s, shows nothing more is written
		// while paused.
		long stopped = part.length();
		Thread.sleep(1500);
		assertEquals(stopped, part.length());

		// Rate 0 is set before resuming, as in the other runs that are expected to finish.
		System.setProperty("p2p.rate", "0");
		pause.performClick();
		assertEquals(1, db().getAppStateByAppId(101));
		waitFor(() -> db().getAppStateByAppId(101) == 4 && DownloadApi.records.size() == 2
				&& text(detail, R.id.tv_progress).equals("100%"));
		String id = record(101).downloadId;
		assertEquals("[start 101 " + id + ", finish 101 " + id + "]", DownloadApi.records.toString());
		// After pause and resume, the finished file must still equal the server's bytes.
		assertArrayEquals(storeFile(record(101).p2pUrl), Files.readAllBytes(new File(GAME01).toPath()));
	}

	@Test
	public void theDetailPagesDeleteAsksThenCancelsTheTaskRecordAndPartFile() {
		GameDetailActivity detail = detail("8192");
		// Waits for a server download id and some written bytes, so there is a task and a part
		// file to remove.
		waitFor(() -> record(101).downloadId != null && record(101).currentSize > 0);
		String hash = record(101).hash, id = record(101).downloadId;
		detail.findViewById(R.id.btn_detail_delete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定要取消下载并删除已下载的部分吗？", ((TextView) ask.findViewById(R.id.content)).getText().toString());
		// Opening the question pauses the download (state 2), and cancelling it resumes (state 1).
		assertEquals(2, db().getAppStateByAppId(101));
		ask.findViewById(R.id.negative_button).performClick();
		assertEquals(1, db().getAppStateByAppId(101));

		detail.findViewById(R.id.btn_detail_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		// Confirming removes the record at once and the button reads download again; the part
		// file's removal and the cancel record follow asynchronously.
		assertEquals(-1, db().getAppStateByAppId(101));
		assertEquals("下载", ((Button) detail.findViewById(R.id.btn_detail_download)).getText().toString());
		File part = new File(GAME01 + ".!mv");
		waitFor(() -> !part.exists() && DownloadApi.records.size() == 2);
		assertEquals("cancel 101 " + id, DownloadApi.records.get(1).toString());
		// The engine no longer knows the task's hash.
		assertNull(DownloadTaskManager.getInstance().queryTask(hash));
	}

	@Test
	public void leavingAllScreensShowsTheRunningNotificationUntilThePageIsBack() {
		GameDetailActivity detail = GameDetailTest.openFromHall();
		// the home key pauses every screen shown (the host leaves covered and finished ones resumed)
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// The application's activeActivityList is read by reflection and copied, so pausing cannot
		// change the list being looped over; child activities are left to their parents.
		for (Activity a : new ArrayList<Activity>(ReflectionHelpers.<List<Activity>>getField(app(), "activeActivityList"))) {
			if (!a.isChild()) {
				system.callActivityOnPause(a);
			}
		}
		// Focus loss is delivered by hand as well, as a real home press would bring it.
		detail.onWindowFocusChanged(false);
		NotificationManager notes = app().getSystemService(NotificationManager.class);
		// Notification 3 carries the running-in-background text.
		assertEquals("游戏商店正在后台运行", shadowOf(notes).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
		system.callActivityOnResume(detail);
		detail.onWindowFocusChanged(true);
		// Resuming and regaining focus removes it again.
		assertNull(shadowOf(notes).getNotification(3));
	}
}
