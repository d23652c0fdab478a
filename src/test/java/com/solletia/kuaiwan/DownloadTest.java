package com.solletia.kuaiwan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.player.util.DownloadTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import storeserver.DownloadApi;

public class DownloadTest extends StoreTestCase {

	static DownloadService service;

	/** The host's part: a mounted card with room, wifi, the download service bound. */
	@Before
	public void setUp() {
		host();
	}

	static void host() {
		network(ConnectivityManager.TYPE_WIFI);
		DownloadApi.records.clear();
		service = Robolectric.buildService(DownloadService.class).create().get();
		((KuaiWanApplication) app()).getServiceConnection()
				.onServiceConnected(new ComponentName(app(), DownloadService.class), service.onBind(new Intent()));
	}

	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** As quitting does: pauses the tasks, ends the poll thread and the engine. */
	@After
	public void tearDown() {
		service.destroy();
	}

	static KuaiWanDb db() {
		return KuaiWanDb.getInstance(app());
	}

	static DownloadApp record(int appId) {
		return db().getDownloadAppList().stream().filter(a -> a.appId == appId).findFirst().orElse(null);
	}

	static byte[] storeFile(String p2pUrl) throws Exception {
		try (InputStream in = new URL("http://files.gamestore.example/qvod/" + p2pUrl.split("\\|")[1]).openStream()) {
			return in.readAllBytes();
		}
	}

	static Intent started() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The hall's recommended list, loaded, with the engine ready. */
	static RecommendActivity hall() {
		TabGameHallActivity group = child(startMain());
		RecommendActivity hall = child(group);
		ListView list = hall.findViewById(R.id.recommend_listview);
		waitFor(() -> list.getAdapter().getCount() > 10 && DownloadTaskManager.IS_INIT);
		return hall;
	}

	/** The button of the row showing this game, scrolled to the top. */
	static Button rowButton(RecommendActivity hall, String name) {
		ListView list = hall.findViewById(R.id.recommend_listview);
		int pos = 1;
		while (!((Asset) list.getItemAtPosition(pos)).appName.equals(name)) {
			pos++;
		}
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(0).findViewById(R.id.gamelist_item_btn);
	}

	@Test
	public void aHallRowDownloadsTheGameWithANotificationAndOpensTheInstaller() throws Exception {
		Button btn = rowButton(hall(), "植物大战僵尸");
		assertEquals("下载", btn.getText().toString());
		btn.performClick();
		assertEquals("下载中", btn.getText().toString());
		assertEquals(1, db().getAppStateByAppId(101));
		NotificationManager notes = app().getSystemService(NotificationManager.class);
		View note = shadowOf(notes).getNotification(1).contentView.apply(app(), null);
		assertEquals("1 个游戏正在下载", ((TextView) note.findViewById(R.id.download_info)).getText().toString());

		waitFor(() -> db().getAppStateByAppId(101) == 4 && DownloadApi.records.size() == 2);
		String id = record(101).downloadId;
		assertEquals("[start 101 " + id + ", finish 101 " + id + "]", DownloadApi.records.toString());
		assertNull(shadowOf(notes).getNotification(1));
		File file = new File(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "com.example.game01.apk");
		assertArrayEquals(storeFile(record(101).p2pUrl), Files.readAllBytes(file.toPath()));
		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void aZipGameIsUnpackedAndItsApkInstalled() {
		rowButton(hall(), "涂鸦跳跃").performClick();
		waitFor(() -> db().getAppStateByAppId(106) == 7);
		File apk = new File(Config.SDCARD_ROOT_PATH + "/KuaiWan/games/com.example.game06/com.example.game06.apk");
		assertTrue(apk.isFile());
		assertEquals(Uri.fromFile(apk), started().getData());
	}

	@Test
	public void aFinishedGameInstallsFromItsRowAndAnInstalledOneStarts() throws Exception {
		DownloadApp done = DownloadRulesTest.game(1);
		done.state = 4;
		done.apkFilePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + "com.example.game02.apk";
		db().saveDownloadApp(done);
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
		assertEquals(Uri.fromFile(new File(done.apkFilePath)), started().getData());
		Button start = rowButton(hall, "水果忍者");
		assertEquals("启动", start.getText().toString());
		start.performClick();
		assertEquals(game, started().getComponent());
	}

	@Test
	public void withoutWifiTheRowOffersTheWifiSettingsInsteadOfDownloading() {
		network(ConnectivityManager.TYPE_MOBILE);
		rowButton(hall(), "神庙逃亡").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SystemMsgDialogThreeButton && dialog.isShowing());
		assertEquals(-1, db().getAppStateByAppId(104));
		dialog.findViewById(R.id.positive_button).performClick();
		assertEquals("android.settings.WIRELESS_SETTINGS", started().getAction());
	}
}
