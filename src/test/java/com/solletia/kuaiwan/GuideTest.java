/*
 * Drives the guide tab and the guide detail screen against the store server: the first page with
 * its loading footer, paging on a scroll until isOver is set, a scroll made before the first page
 * arrives, a guide's web page and its game buttons, the layout chosen by the flag extra, and retry
 * after refused requests. guides() reaches the tab and waits for a page, and open() taps a row of
 * that list, so open is only used after guides. Every test that calls setRefusing(true) switches
 * it off again before pressing retry, so the retry request is answered.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.store.KuaiWanDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import storeserver.StoreServer;

public class GuideTest extends StoreTestCase {

	/** The main screen's guide tab, once its first page has arrived. */
	private static GameGuideActivity guides() {
		TabMainActivity main = startMain();
		main.findViewById(R.id.tab_main_guide).performClick();
		GameGuideActivity guides = child(main);
		// The footer alone makes the count 1, so a count above 1 means at least one guide row has
		// arrived.
		waitFor(() -> ((ListView) guides.findViewById(R.id.guide_listview)).getCount() > 1);
		return guides;
	}

	/** Taps the guide list's row and opens the screen that tap starts. */
	private static GuideDetailActivity open(GameGuideActivity guides, int row) {
		ListView list = guides.findViewById(R.id.guide_listview);
		// performItemClick needs a row view, so the adapter builds a fresh one; the row index is
		// passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The tap only records an intent on the shadow. Building the detail activity from that
		// intent runs it with exactly the extras the list sent, and setup() takes it through
		// create to visible; getNextStartedActivity also consumes the intent.
		return Robolectric.buildActivity(GuideDetailActivity.class, shadowOf(guides).getNextStartedActivity()).setup().get();
	}

	@Test
	public void theGuideTabListsGuidesAndPagesOnScrolling() {
		GameGuideActivity guides = guides();
		ListView list = guides.findViewById(R.id.guide_listview);
		assertEquals(15 + 1, list.getCount()); // with the loading footer
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("植物大战僵尸攻略第1篇", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("100", ((TextView) row.findViewById(R.id.readtimes)).getText().toString());
		// The trailing space is part of the text the row shows, so the comparison needs it.
		assertEquals("2013-07-01 09:30:00 ", ((TextView) row.findViewById(R.id.time)).getText().toString());

		// The selection moves to the last row, the footer. Idling the main looper applies the
		// layout, and the scroll listener is then called directly with SCROLL_STATE_IDLE because
		// no real scrolling happens; that call is what requests the next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		guides.lister.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 20); // all 20, and the footer gone
		// The second page brought 5 more guides (15 + 5 = 20), and isOver records that no further
		// page remains.
		assertTrue(guides.isOver);
	}

	@Test
	public void aScrollBeforeTheFirstPageListsEachGuideOnce() {
		ActivityController<GameGuideActivity> opening = Robolectric.buildActivity(GameGuideActivity.class).create();
		GameGuideActivity guides = opening.get();
		ListView list = guides.findViewById(R.id.guide_listview);
		// The scroll happens after create but before start, so it arrives before the first page
		// has loaded.
		GameHallTest.scrollWhileLoading(list, guides.lister);
		opening.start().resume().visible();
		// Exactly 15 guides plus the footer: the early scroll did not add the first page a second
		// time.
		waitFor(() -> list.getCount() == 15 + 1);
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		guides.lister.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 20);
		assertTrue(guides.isOver);
	}

	@Test
	public void aGuideShowsItsPageAndItsGame() throws Exception {
		GameGuideActivity guides = guides();
		// game 101 is downloaded and waits to be installed
		DownloadApp app = new DownloadApp();
		// 101 is the appId of the guide's game, as the Asset passed to the game detail screen
		// later shows.
		app.appId = 101;
		app.state = 4;
		app.apkFilePath = "/sdcard/com.example.game01.apk";
		// The record is saved before the guide opens, so the button label read during setup
		// reflects it.
		KuaiWanDb.getInstance(app()).saveDownloadApp(app);

		GuideDetailActivity guide = open(guides, 0);
		assertEquals("植物大战僵尸攻略第1篇", ((TextView) guide.findViewById(R.id.title)).getText().toString());
		WebView page = guide.findViewById(R.id.webView1);
		// The page loads asynchronously, so the test waits until some URL has been loaded before
		// comparing it with the first row's guide, 501.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://guide.gamestore.example/guide/501.html", shadowOf(page).getLastLoadedUrl());

		Button download = guide.findViewById(R.id.btn_download);
		// Because of the saved record, the button offers install instead of download.
		assertEquals(app().getString(R.string.state_install), download.getText().toString());
		download.performClick();
		// The install intent is ACTION_VIEW, and its data path is the apkFilePath stored in the
		// record.
		Intent install = shadowOf(guide).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("/sdcard/com.example.game01.apk", install.getData().getPath());

		guide.findViewById(R.id.btn_gamedetail).performClick();
		Intent detail = shadowOf(guide).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The game detail screen receives 114 as from_flag and the guide's game as the serialized
		// Asset.
		assertEquals(114, detail.getIntExtra("from_flag", 0));
		assertEquals(101, ((Asset) detail.getSerializableExtra("data")).appId);
		// Going on to the game detail also finishes the guide screen.
		assertTrue(guide.isFinishing());
	}

	@Test
	public void fromAGamesPageTheGuideShowsOnlyTheSingleDownloadButton() {
		Guide data = new Guide();
		data.guideId = "502";
		data.guideUrl = "http://guide.gamestore.example/guide/502.html";
		data.appId = 102;
		data.title = "愤怒的小鸟攻略第1篇";
		// The guide is built by hand and sent with flag 123; under that flag the two-button layout
		// is hidden and only the single download button shows.
		Intent intent = new Intent(app(), GuideDetailActivity.class).putExtra("data", data).putExtra("flag", 123);
		GuideDetailActivity guide = Robolectric.buildActivity(GuideDetailActivity.class, intent).setup().get();
		assertEquals(View.GONE, guide.findViewById(R.id.btnLayout).getVisibility());
		Button single = guide.findViewById(R.id.btn_download_single);
		assertEquals(View.VISIBLE, single.getVisibility());
		assertEquals("下载游戏", single.getText().toString());
	}

	@Test
	public void aFailedListShowsRetryAndRetryLoadsIt() {
		// Refusing starts before the tab opens, so the very first list request fails and the error
		// view appears.
		StoreServer.setRefusing(true);
		TabMainActivity main = startMain();
		main.findViewById(R.id.tab_main_guide).performClick();
		GameGuideActivity guides = child(main);
		View error = guides.findViewById(R.id.net_error_center);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		StoreServer.setRefusing(false);
		error.findViewById(R.id.net_error_retry).performClick();
		ListView list = guides.findViewById(R.id.guide_listview);
		// 16 means the 15 guides of the first page plus the footer, loaded by the retry.
		waitFor(() -> list.getCount() == 16);
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void aGuidePageThatFailsShowsRetryAndRetryLoadsIt() {
		GameGuideActivity guides = guides();
		// Refusing starts only after the list has loaded, so only the detail page's request fails.
		StoreServer.setRefusing(true);
		GuideDetailActivity guide = open(guides, 1);
		View error = guide.findViewById(R.id.net_error_center);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		// While the error view shows, the progress layout is hidden.
		assertEquals(View.GONE, guide.findViewById(R.id.progressLayout).getVisibility());
		StoreServer.setRefusing(false);
		error.findViewById(R.id.net_error_retry).performClick();
		WebView page = guide.findViewById(R.id.webView1);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// Row 1 holds guide 502, and after the retry its page is the one that gets loaded.
		assertEquals("http://guide.gamestore.example/guide/502.html", shadowOf(page).getLastLoadedUrl());
	}
}
