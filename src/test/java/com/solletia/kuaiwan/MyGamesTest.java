/*
 * Tests the my-games pages (downloads, upgrades and app move) against download records in the app
 * database and packages installed in Robolectric's package manager. setUp hosts the download
 * service through DownloadTest, and tearDown destroys that service and clears p2p.rate, so no rate
 * carries over to the next test. A test seeds records with saved(), creates files with made(),
 * opens a page with page(), reads rows with row() and text(), and answers dialogs with asked() and
 * ok(). row() counts the visible children of the expandable list, so positions move when a group
 * changes: 0 is the downloading header, then its rows, then the downloaded header and its rows.
 */
package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.DownloadTest.db;
import static com.solletia.kuaiwan.DownloadTest.record;
import static com.solletia.kuaiwan.DownloadTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class MyGamesTest extends StoreTestCase {

	@Before
	public void setUp() {
		DownloadTest.host();
	}

	@After
	public void tearDown() {
		System.clearProperty("p2p.rate");
		DownloadTest.service.destroy();
	}

	/** The main screen that hosts the hall. */
	static TabMainActivity main(RecommendActivity hall) {
		// The hall sits two activity-group levels below the main screen.
		return (TabMainActivity) hall.getParent().getParent();
	}

	/** A file in the download folder. */
	static File downloaded(String name) {
		// The name is appended to the Config path as it is; no separator is added.
		return new File(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + name);
	}

	/** The main screen's my-games tab, on the page of this radio button. */
	static <T extends Activity> T page(TabMainActivity main, int tab) {
		main.findViewById(R.id.tab_main_kuaiwan).performClick();
		KuaiWanActivity group = child(main);
		// The radio button chooses the page inside the my-games group. idle() then lets that page
		// be created and its list laid out before child(group) is returned.
		group.findViewById(tab).performClick();
		idle();
		return child(group);
	}

	/** Lets the groups expand and the lists lay out. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The n-th recommended game, stored as a download in this state. */
	static DownloadApp saved(int n, int state, String file) throws Exception {
		// Game n has appId 101 + n, as later lookups show: saved(3, …) is read back as 104.
		DownloadApp app = DownloadRulesTest.game(n);
		app.state = state;
		app.apkFilePath = file;
		app.fileType = "apk";
		// The record is stored when saved; any field changed afterwards needs updateDownloadApp,
		// as the paused game in the first test shows.
		db().saveDownloadApp(app);
		return app;
	}

	/** A downloaded file in the download folder. */
	static File made(String name) throws Exception {
		File f = downloaded(name);
		f.getParentFile().mkdirs();
		// createNewFile makes an empty file, and its result is ignored, so a file that already
		// exists is simply kept.
		f.createNewFile();
		return f;
	}

	/** The texts of these views of a row, joined by spaces. */
	static String text(View row, int... ids) {
		String s = "";
		for (int id : ids) {
			// Texts are joined with one space and no leading space; for example, app_name and
			// tv_control give "水果忍者 安装". Each id must be a TextView in the row.
			s += (s.isEmpty() ? "" : " ") + ((TextView) row.findViewById(id)).getText();
		}
		return s;
	}

	/** Flat list position 1 is the first downloading row; downloaded rows follow their group. */
	static View row(MyGameActivity games, int pos) {
		// getChildAt reaches only rows that are laid out on screen; rows below the visible area
		// cannot be read this way.
		return ((ExpandableListView) games.findViewById(R.id.listView_download)).getChildAt(pos);
	}

	static void touch(View v) {
		// The row panels' op views are driven by touch events, so they receive a single ACTION_UP
		// instead of performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String asked() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString();
	}

	static void ok() {
		// idle() after the click lets the list refresh that follows the confirmation run.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		idle();
	}

	@Test
	public void myGamesShowsTheDownloadingAndTheDownloadedGames() throws Exception {
		saved(0, 1, null);
		DownloadApp paused = saved(1, 2, null);
		paused.totalSize = 2000;
		// 500 of 2000 bytes is what the paused row shows as 25%.
		paused.currentSize = 500;
		db().updateDownloadApp(paused);
		saved(2, 4, downloaded("com.example.game03.apk").getPath());
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		// The state-1 record with no sizes shows 0%, and its button offers to pause.
		assertEquals("植物大战僵尸 连接中… 暂停 0%", text(row(games, 1), R.id.app_name, R.id.download_speed_text, R.id.tv_control, R.id.download_percentage));
		assertEquals("已暂停 继续 25%", text(row(games, 2), R.id.download_speed_text, R.id.tv_control, R.id.download_percentage));
		assertEquals("正在下载 已下载", text(row(games, 0), R.id.group_title_text) + " " + text(row(games, 3), R.id.group_title_text));
		assertEquals("水果忍者 安装", text(row(games, 4), R.id.app_name, R.id.tv_control));

		// Clicking the downloaded row opens its op panel; touching the detail view starts an
		// intent with from_flag 116.
		row(games, 4).findViewById(R.id.downloaded_layout).performClick();
		idle();
		assertEquals(View.VISIBLE, row(games, 4).findViewById(R.id.downloaded_op_layout).getVisibility());
		touch(row(games, 4).findViewById(R.id.downloaded_op_detail));
		assertEquals(116, started().getIntExtra("from_flag", 0));
	}

	@Test
	public void theRowButtonPausesAndResumesTheDownloadUntilItMovesToDownloaded() throws Exception {
		System.setProperty("p2p.rate", "8192");
		RecommendActivity hall = DownloadTest.hall();
		DownloadTest.rowButton(hall, "植物大战僵尸").performClick();
		MyGameActivity games = page(main(hall), R.id.tab_mykuaiwan_mygame);
		// The test waits until progress leaves 0%, so a download is really running before it is
		// paused.
		waitFor(() -> !text(row(games, 1), R.id.download_percentage).equals("0%"));
		row(games, 1).findViewById(R.id.download_control_button).performClick();
		assertEquals("继续", text(row(games, 1), R.id.tv_control));
		// The pause is stored at once as state 2, and resuming stores state 1.
		assertEquals(2, db().getAppStateByAppId(101));

		// With p2p.rate set to 0, the resumed download is allowed to finish; the test then waits
		// for it.
		System.setProperty("p2p.rate", "0");
		row(games, 1).findViewById(R.id.download_control_button).performClick();
		assertEquals(1, db().getAppStateByAppId(101));
		// When the only download finishes, the downloading group is empty and position 1 becomes
		// the downloaded header, so the game moves to row 2 with its install button.
		waitFor(() -> row(games, 1).findViewById(R.id.group_title_text) != null);
		assertEquals("植物大战僵尸 安装", text(row(games, 2), R.id.app_name, R.id.tv_control));
	}

	@Test
	public void cancelInTheRowPanelAsksThenDropsTheDownload() throws Exception {
		saved(3, 2, null);
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		row(games, 1).findViewById(R.id.downloading_layout).performClick();
		idle();
		touch(row(games, 1).findViewById(R.id.downloading_op_cancel));
		assertEquals(app().getString(R.string.download_cancle_confirm), asked());
		ok();
		// A cancelled download leaves no record, so its state reads -1, and the downloaded header
		// moves up to row 1.
		assertEquals(-1, db().getAppStateByAppId(104));
		assertEquals("已下载", text(row(games, 1), R.id.group_title_text));
	}

	@Test
	public void cancelDropsItsOwnRowWhenAnotherDownloadFinishesMeanwhile() throws Exception {
		System.setProperty("p2p.rate", "8192");
		RecommendActivity hall = DownloadTest.hall();
		DownloadTest.rowButton(hall, "植物大战僵尸").performClick();
		saved(3, 2, null);
		MyGameActivity games = page(main(hall), R.id.tab_mykuaiwan_mygame);
		assertEquals("神庙逃亡", text(row(games, 2), R.id.app_name));
		row(games, 2).findViewById(R.id.downloading_layout).performClick();
		idle();
		// The cancel dialog stays open while the other download finishes and the rows shift.
		// Confirming afterwards still drops game 104, not whatever row now sits at position 2.
		touch(row(games, 2).findViewById(R.id.downloading_op_cancel));
		System.setProperty("p2p.rate", "0");
		waitFor(() -> row(games, 2).findViewById(R.id.group_title_text) != null);
		ok();
		assertEquals(-1, db().getAppStateByAppId(104));
		assertEquals("已下载 植物大战僵尸", text(row(games, 1), R.id.group_title_text) + " " + text(row(games, 2), R.id.app_name));
	}

	@Test
	public void withoutWifiTheRowButtonOffersTheWifiSettingsEachTime() throws Exception {
		// On a mobile network each tap on the row button shows the three-button dialog. Its
		// negative button leaves the record paused, and looping twice checks that the dialog
		// appears again the next time.
		DownloadTest.network(ConnectivityManager.TYPE_MOBILE);
		saved(3, 2, null);
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		for (int tap = 0; tap < 2; tap++) {
			row(games, 1).findViewById(R.id.download_control_button).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof SystemMsgDialogThreeButton && dialog.isShowing());
			dialog.findViewById(R.id.negative_button).performClick();
			idle();
			assertEquals(2, db().getAppStateByAppId(104));
		}
	}

	@Test
	public void deleteAsksThenRemovesTheRecordTheZipAndItsUnpackedApk() {
		RecommendActivity hall = DownloadTest.hall();
		DownloadTest.rowButton(hall, "涂鸦跳跃").performClick();
		// The test waits for state 7, by which both the zip and the unpacked apk named in the
		// record exist.
		waitFor(() -> db().getAppStateByAppId(106) == 7);
		File zip = new File(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "com.example.game06.zip");
		File apk = new File(record(106).apkFilePath);
		assertTrue(zip.isFile() && apk.isFile());

		MyGameActivity games = page(main(hall), R.id.tab_mykuaiwan_mygame);
		row(games, 2).findViewById(R.id.downloaded_layout).performClick();
		idle();
		touch(row(games, 2).findViewById(R.id.downloaded_op_delete));
		assertEquals("确定要删除这条下载记录和下载的文件吗？", asked());
		ok();
		// The record is removed as soon as the deletion is confirmed; the files go asynchronously,
		// so the test waits for them.
		assertNull(record(106));
		waitFor(() -> !zip.exists() && !apk.exists());
	}

	@Test
	public void aFinishedGameInstallsFromItsRowAlsoWithTheRarSuffixLeft() throws Exception {
		// The stored file still ends in .rar. The install intent points at the same name without
		// that suffix, and the record keeps the file type apk.
		saved(2, 4, made("com.example.game03.apk.rar").getPath());
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		row(games, 2).findViewById(R.id.downloaded_op_button).performClick();
		assertEquals(Uri.fromFile(downloaded("com.example.game03.apk")), started().getData());
		assertEquals("apk", record(103).fileType);
	}

	@Test
	public void anInstalledGameIsUninstalledFromItsRow() throws Exception {
		installPackage("com.example.game03", 12);
		// With the package installed and a record in state 9, the row button offers to uninstall
		// and starts ACTION_DELETE for that package.
		saved(2, 9, null);
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		assertEquals("卸载", text(row(games, 2), R.id.tv_control));
		row(games, 2).findViewById(R.id.downloaded_op_button).performClick();
		Intent uninstall = started();
		assertEquals(Intent.ACTION_DELETE + " package:com.example.game03", uninstall.getAction() + " " + uninstall.getData());
	}

	@Test
	public void gamesInstalledSinceAreMarkedAndTheirFilesRemovedEvenAfterARecordWithoutFile() throws Exception {
		installPackage("com.example.game01", 10);
		installPackage("com.example.game02", 11);
		// Game 101 is stored as finished with no file, ahead of game 102, which has a file; the
		// files of the record after it must still be handled.
		saved(0, 4, null);
		File apk = made("com.example.game02.apk");
		saved(1, 4, apk.getPath());
		saved(2, 2, null);
		MyGameActivity games = page(startMain(), R.id.tab_mykuaiwan_mygame);
		assertEquals("水果忍者", text(row(games, 1), R.id.app_name));
		assertEquals("卸载 卸载", text(row(games, 3), R.id.tv_control) + " " + text(row(games, 4), R.id.tv_control));
		// Opening the page marks the installed game 102 with state 9, and its apk is then deleted
		// asynchronously.
		assertEquals(9, db().getAppStateByAppId(102));
		waitFor(() -> !apk.exists());
	}

	@Test
	public void upgradeListsTheNewerGamesAndStartsOneOrAll() throws Exception {
		// Installed versions 9 and 10 are older than the store's, so both games appear as upgrades
		// and the badge shows.
		installPackage("com.example.game01", 9);
		installPackage("com.example.game02", 10);
		TabMainActivity main = startMain();
		TextView badge = main.findViewById(R.id.textview_update_count);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		GameUpdateActivity update = page(main, R.id.tab_mykuaiwan_upgrade);
		// Notification 2 is already absent when the upgrade page opens, and the badge is hidden
		// after an idle.
		assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(2));
		idle();
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = update.findViewById(R.id.listview_app_upgrade);
		assertEquals("com.example.game01 最新版本：1.0 升级", text(list.getChildAt(0), R.id.app_name, R.id.app_new_version, R.id.upgrade_btn));
		assertEquals("全部升级 [2]", text(update.getWindow().getDecorView(), R.id.all_upgrade_btn));

		list.getChildAt(0).findViewById(R.id.upgrade_btn).performClick();
		assertEquals("更新中", text(list.getChildAt(0), R.id.upgrade_btn));
		assertEquals(1, db().getAppStateByAppId(101));
		// A single upgrade starts a download at once and stores the store's version code, 10, in
		// the record.
		assertEquals(10, record(101).versionCode);
		update.findViewById(R.id.all_upgrade_btn).performClick();
		// Upgrade all asks first: before OK, game 102 has no record (-1), and after OK its
		// download has started.
		assertEquals(-1, db().getAppStateByAppId(102));
		ok();
		assertEquals(1, db().getAppStateByAppId(102));
		// the row already upgrading was clicked again: still each download counts once
		waitFor(() -> db().getAppStateByAppId(101) == 4 && db().getAppStateByAppId(102) == 4);
		// Once both downloads finish, the downloading counter is back to 0 and notification 1 is
		// gone.
		assertEquals(0, SystemNotifierManager.downloadingAppCount);
		assertNull(shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1));
	}

	@Test
	public void upgradeAllStartsTheRowsBelowTheScreenTooAndWorksAgain() throws Exception {
		int[] games = { 1, 2, 3, 4, 5, 7, 8, 9, 10 };
		for (int n : games) {
			// %02d gives the package names com.example.game01 to com.example.game10; each game n
			// has appId 100 + n.
			installPackage(String.format("com.example.game%02d", n), 9);
		}
		TabMainActivity main = startMain();
		TextView badge = main.findViewById(R.id.textview_update_count);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		GameUpdateActivity update = page(main, R.id.tab_mykuaiwan_upgrade);
		ListView list = update.findViewById(R.id.listview_app_upgrade);
		// Some rows are below the screen, so upgrade all must start games whose row views were
		// never laid out.
		assertTrue(list.getLastVisiblePosition() < games.length - 1); // some rows are below the screen
		update.findViewById(R.id.all_upgrade_btn).performClick();
		ok();
		for (int n : games) {
			assertTrue(db().getAppStateByAppId(100 + n) > 0);
		}
		update.findViewById(R.id.all_upgrade_btn).performClick();
		// After everything has started, pressing upgrade all again still shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withNothingToUpgradeTheNoUpdatesViewShows() {
		GameUpdateActivity update = page(startMain(), R.id.tab_mykuaiwan_upgrade);
		assertEquals(View.GONE, update.findViewById(R.id.all_upgrade_btn).getVisibility());
		// With no upgrades, the upgrade-all button is hidden and the no-data view shows its
		// message.
		assertEquals("你的游戏都是最新版本", text(update.findViewById(R.id.no_data_found), R.id.msg));
	}

	@Test
	public void moveShowsTheSpaceAndTheAppsByNameAndOpensTheirSettings() throws Exception {
		String[][] apps = { { "com.example.game01", "植物大战僵尸" }, { "com.example.game02", "愤怒的小鸟" },
				{ "com.example.game03", "水果忍者" }, { "com.example.game04", "神庙逃亡" } };
		for (int i = 0; i < apps.length; i++) {
			installPackage(apps[i][0], 10);
			// The shadow's package info is changed after install: the label, internal-only install
			// location for the fourth app, and the external-storage flag for the third.
			PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(apps[i][0]);
			info.applicationInfo.nonLocalizedLabel = apps[i][1];
			info.installLocation = i == 3 ? PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY : PackageInfo.INSTALL_LOCATION_AUTO;
			info.applicationInfo.flags |= i == 2 ? ApplicationInfo.FLAG_EXTERNAL_STORAGE : 0;
		}
		GameMoveActivity move = page(startMain(), R.id.tab_mykuaiwan_appmove);
		assertEquals(50, ((ProgressBar) move.findViewById(R.id.progressbar_sdcard_remain_space)).getProgress());
		ExpandableListView list = move.findViewById(R.id.listview_app_move);
		// 5 rows are two group headers plus three movable apps; the internal-only app is not
		// listed.
		waitFor(() -> list.getCount() == 5);
		String shown = "";
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Positions 0 and 3 (i % 3 == 0) are the group headers, and the others are app rows.
			shown += text(row, i % 3 == 0 ? R.id.group_title_text : R.id.app_name) + " ";
		}
		assertEquals("手机中的应用(2) 愤怒的小鸟 植物大战僵尸 SD卡中的应用(1) 水果忍者 ", shown);
		// The row of the app on the SD card offers moving it to the phone.
		assertEquals("移到手机", text(list.getAdapter().getView(4, null, list), R.id.appmove_btn));
		// Flat position 2 is com.example.game01, and a click on it opens the system's details
		// settings for that package.
		list.performItemClick(null, 2, 0);
		Intent settings = started();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.example.game01",
				settings.getAction() + " " + settings.getData());
	}

	@Test
	public void anUpgradeNotificationOpensTheUpgradePage() {
		TabMainActivity main = startMain();
		// A new intent with notifier_to_flag 118 switches the main screen to the my-games group's
		// upgrade page.
		main.onNewIntent(new Intent(app(), TabMainActivity.class).putExtra("notifier_to_flag", 118));
		assertTrue(child((KuaiWanActivity) child(main)) instanceof GameUpdateActivity);
	}
}
