/*
 * Checks two download state rules through the service calls the screens use: a start asked for
 * while the P2P engine is down is held and runs once the engine is up, and a newly created
 * DownloadService pauses stored downloads. Game records come from the store server's recommend
 * list, and DownloadTest's helpers bind the service and read the database. States as these checks
 * see them: 1 downloading, 2 paused, 3 waiting, 4 finished.
 */
package com.solletia.kuaiwan;

import static com.solletia.kuaiwan.DownloadTest.db;
import static com.solletia.kuaiwan.DownloadTest.record;
import static com.solletia.kuaiwan.DownloadTest.service;
import static org.junit.Assert.assertEquals;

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

import java.io.InputStream;
import java.net.URL;

import storeserver.DownloadApi;

/** The download state rules of DownloaderByP2P and KuaiWanDb, driven as the screens call them. */
public class DownloadRulesTest extends StoreTestCase {

	/**
	 * Drops every progress report; these checks read states from the database instead.
	 */
	static final DownloadService.AppDownloadCallBackListener IGNORED = (hash, state) -> { };

	/** The n-th game of the hall's recommended list, as a row starts its download. */
	static DownloadApp game(int n) throws Exception {
		// One page of up to 20 games; n indexes that JSON array, so it must lie inside it.
		try (InputStream in = new URL("http://stc2.mobi.gamestore.example/game/recommend/?pagenum=1&pagesize=20").openStream()) {
			Asset asset = new Asset();
			asset.setRecommendGameInfos(new NJsonObject(new NJsonObject(new String(in.readAllBytes(), "UTF-8"))
					.getJSONObject("data").getJSONArray("games").getJSONObject(n)));
			return new DownloadApp(asset);
		}
	}

	@Before
	public void engine() {
		Config.currentContext = app();
		DownloadTest.host();
		// The engine flag is static and may still be set from an earlier test, so init runs only
		// when it is not.
		if (!DownloadTaskManager.IS_INIT) {
			DownloadTaskManager.getInstance().init(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD);
		}
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void aDownloadAskedForBeforeTheEngineIsReadyWaitsAndThenStarts() throws Exception {
		// Stopping the engine first makes the start request find it not ready.
		DownloadTaskManager.getInstance().uninit();
		service.startDownload(game(7), IGNORED, false);
		// game(7) has app id 108; state 3 means the download was stored but not started.
		assertEquals(3, db().getAppStateByAppId(108));
		GeneralizeActivity.initP2p();
		// A start and a finish record on the server show the held download ran to the end once
		// initP2p brought the engine up.
		waitFor(() -> db().getAppStateByAppId(108) == 4 && DownloadApi.records.size() == 2);
	}

	@Test
	public void aNewStartOfTheServicePausesRunningAndWaitingDownloads() throws Exception {
		// One stored record for each of states 1 to 4, using games 1 to 4 with app ids 102 to 105.
		for (int state = 1; state <= 4; state++) {
			DownloadApp app = game(state);
			app.state = state;
			db().saveDownloadApp(app);
		}
		Robolectric.buildService(DownloadService.class).create();
		// The new service turns states 1, 2 and 3 into 2 and leaves the finished 4 alone, giving 2
		// 2 2 4.
		assertEquals("2 2 2 4", record(102).state + " " + record(103).state + " " + record(104).state + " "
				+ record(105).state);
	}
}
