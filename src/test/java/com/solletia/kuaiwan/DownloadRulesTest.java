package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.DownloadTest.db;
import static com.solletia.kuaiwan.DownloadTest.record;
import static com.solletia.kuaiwan.DownloadTest.service;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.flash.GeneralizeActivity;
import com.solletia.kuaiwan.flash.NJsonObject;
import com.solletia.player.util.DownloadTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import storeserver.DownloadApi;

/** The download state rules of DownloaderByP2P and KuaiWanDb, driven as the screens call them. */
public class DownloadRulesTest extends StoreTestCase {

	static final DownloadService.AppDownloadCallBackListener IGNORED = (hash, state) -> { };

	/** The n-th game of the hall's recommended list, as a row starts its download. */
	static DownloadApp game(int n) throws Exception {
		try (InputStream in = new URL("http://stc2.mobi.gamestore.example/game/recommend/?pagenum=1&pagesize=20").openStream()) {
			Asset asset = new Asset();
			asset.setRecommendGameInfos(new NJsonObject(new NJsonObject(new String(in.readAllBytes(), "UTF-8"))
					.getJSONObject("data").getJSONArray("games").getJSONObject(n)));
			return new DownloadApp(asset);
		}
	}

	static File file(String name) {
		return new File(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE + name);
	}

	@Before
	public void engine() {
		Config.currentContext = app();
		DownloadTest.host();
		if (!DownloadTaskManager.IS_INIT) {
			DownloadTaskManager.getInstance().init(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD);
		}
	}

	@After
	public void tearDown() {
		System.clearProperty("p2p.rate");
		service.destroy();
	}

	@Test
	public void pauseStopsTheTransferAndResumeGoesOnFromThere() throws Exception {
		System.setProperty("p2p.rate", "16384");
		DownloadApp app = game(4);
		service.startDownload(app, IGNORED, false);
		waitFor(() -> record(105).currentSize > 0);
		service.pauseDownload(app);
		assertEquals(2, db().getAppStateByAppId(105));
		long stopped = file("com.example.game05.apk.!mv").length();
		Thread.sleep(1500);
		assertEquals(stopped, file("com.example.game05.apk.!mv").length());

		System.setProperty("p2p.rate", "0");
		service.continueDownload(app, false);
		assertEquals(1, db().getAppStateByAppId(105));
		waitFor(() -> db().getAppStateByAppId(105) == 4);
		assertArrayEquals(DownloadTest.storeFile(app.p2pUrl), Files.readAllBytes(file("com.example.game05.apk").toPath()));
	}

	@Test
	public void cancelDropsTaskRecordAndPartFileAndTellsTheStore() throws Exception {
		System.setProperty("p2p.rate", "8192");
		service.startDownload(game(6), IGNORED, false);
		waitFor(() -> record(107).downloadId != null && record(107).currentSize > 0);
		DownloadApp app = record(107);
		service.cancleDownload(app);
		assertEquals(-1, db().getAppStateByAppId(107));
		waitFor(() -> !file("com.example.game07.apk.!mv").exists() && DownloadApi.records.size() == 2);
		assertEquals("cancel 107 " + app.downloadId, DownloadApi.records.get(1).toString());
		assertNull(DownloadTaskManager.getInstance().queryTask(app.hash));
	}

	@Test
	public void aDownloadAskedForBeforeTheEngineIsReadyWaitsAndThenStarts() throws Exception {
		DownloadTaskManager.getInstance().uninit();
		service.startDownload(game(7), IGNORED, false);
		assertEquals(3, db().getAppStateByAppId(108));
		GeneralizeActivity.initP2p();
		waitFor(() -> db().getAppStateByAppId(108) == 4 && DownloadApi.records.size() == 2);
	}

	@Test
	public void aNewStartOfTheServicePausesRunningAndWaitingDownloads() throws Exception {
		for (int state = 1; state <= 4; state++) {
			DownloadApp app = game(state);
			app.state = state;
			db().saveDownloadApp(app);
		}
		Robolectric.buildService(DownloadService.class).create();
		assertEquals("2 2 2 4", record(102).state + " " + record(103).state + " " + record(104).state + " "
				+ record(105).state);
	}
}
