/*
 * Exercises the game hall tabs against the test store. It covers the recommended tab with its
 * rotating banner, the newest and hottest tabs, rankings, albums, the per-row button, the icon
 * cache and retry after a refused request. Tests reach each tab's activity with child, wait for
 * pages with waitFor, and ask for the next page with scrollToEnd, which reports an idle scroll to
 * the list's own listener. games and row look through a HeaderViewListAdapter so header, loading
 * and footer rows are left out. GameDetailTest also uses games and scrollToEnd, and assertDetail
 * checks the intent a click queued without running it.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;
import com.solletia.kuaiwan.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import storeserver.Catalogue;
import storeserver.StoreServer;

public class GameHallTest extends StoreTestCase {

	@Test
	public void recommendedShowsTheBannerAndPagesTheGames() {
		TabGameHallActivity hall = child(startMain());
		RecommendActivity recommend = child(hall);
		ListView list = recommend.findViewById(R.id.recommend_listview);
		KwFlingGallery banner = recommend.findViewById(R.id.gallery_special);
		TextView title = recommend.findViewById(R.id.recommend_view_title);
		// For example, 15 is one full page; the banner becomes visible once its games load.
		waitFor(() -> games(list) == 15 && banner.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, recommend.findViewById(R.id.loading_center).getVisibility());
		assertEquals("植物大战僵尸", title.getText().toString());
		waitFor(() -> title.getText().toString().equals("神庙逃亡")); // it moves on by itself
		// The banner repeats its entries, so its position is taken modulo 3. Index 1 is the entry
		// the title moved on to.
		assertEquals(1, banner.getSelectedItemPosition() % 3);
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		assertDetail(recommend, 113, "神庙逃亡");

		scrollToEnd(list);
		// The second page adds 5 games, 20 in all, and being shorter than a full page it ends
		// paging.
		waitFor(() -> games(list) == 20);
		assertEquals(0, list.getFooterViewsCount()); // a short page ends the list
		list.performItemClick(null, 2, 0);
		assertDetail(recommend, 112, "愤怒的小鸟");
	}

	@Test
	public void newestAndHottestListTheirGames() {
		TabGameHallActivity hall = child(startMain());
		hall.findViewById(R.id.game_hall_tab_latest).performClick();
		LatestActivity latest = child(hall);
		ListView list = latest.findViewById(R.id.recommend_listview);
		waitFor(() -> games(list) == 15);
		assertEquals("斗地主", name(list, 0));
		list.performItemClick(null, 0, 0);
		assertDetail(latest, 112, "斗地主");

		hall.findViewById(R.id.game_hall_tab_hotest).performClick();
		HotestActivity hottest = child(hall);
		ListView hot = hottest.findViewById(R.id.recommend_listview);
		waitFor(() -> games(hot) == 15);
		assertEquals("保卫萝卜", name(hot, 0));
		scrollToEnd(hot);
		waitFor(() -> games(hot) == 30);
	}

	@Test
	public void aRankingShowsItsGamesInTheTabAndGoesBack() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as after the user's first tap
		TabMainActivity main = startMain();
		TabGameHallActivity hall = child(main);
		hall.findViewById(R.id.game_hall_tab_top).performClick();
		TopActivity top = child(hall);
		ListView ranks = top.findViewById(R.id.top_listview);
		// Clicking the only row at this point must leave the tab on the rankings list.
		ranks.performItemClick(null, 0, 0); // the loading row: no ranking yet
		assertTrue(child(hall) instanceof TopActivity);
		waitFor(() -> games(ranks) == 2);
		assertEquals("好评排行", ((TextView) row(ranks, 1).findViewById(R.id.toplist_item_title)).getText().toString());

		// The ranking opens inside the hall's tab and not as a new screen, so child returns it.
		ranks.performItemClick(null, 0, 0);
		TopContentActivity content = child(hall);
		assertEquals("下载排行", ((TextView) content.findViewById(R.id.top_content_title)).getText().toString());
		ListView list = content.findViewById(R.id.top_content_listview);
		// The ranking pages in steps of 10: 10 games first, then 14 after one scroll, so index 13
		// is its last game.
		waitFor(() -> games(list) == 10);
		assertEquals("保卫萝卜", name(list, 0));
		scrollToEnd(list);
		waitFor(() -> games(list) == 14);
		list.performItemClick(null, 13, 0);
		assertDetail(content, 112, "Space Shooter");

		// the top tab shows the open ranking again until its header is tapped
		hall.findViewById(R.id.game_hall_tab_recommend).performClick();
		hall.findViewById(R.id.game_hall_tab_top).performClick();
		// Switching away and back keeps the very same ranking instance.
		assertTrue(child(hall) == content);
		content.findViewById(R.id.top_content_layout).performClick();
		assertTrue(child(hall) instanceof TopActivity);

		ranks.performItemClick(null, 1, 0);
		TopContentActivity second = child(hall);
		assertEquals("好评排行", ((TextView) second.findViewById(R.id.top_content_title)).getText().toString());
		// Back from a ranking returns to the rankings list. No exit dialog shows, which the null
		// latest dialog confirms.
		press(main, KeyEvent.KEYCODE_BACK);
		assertTrue(child(hall) instanceof TopActivity);
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

	@Test
	public void anAlbumOpensItsPagedGames() {
		TabGameHallActivity hall = child(startMain());
		hall.findViewById(R.id.game_hall_tab_special).performClick();
		AlbumActivity albums = child(hall);
		ListView list = albums.findViewById(R.id.special_listview);
		// Here games counts albums, two rows.
		waitFor(() -> games(list) == 2);
		View first = row(list, 0);
		assertEquals("休闲时光", ((TextView) first.findViewById(R.id.tv_specialname)).getText().toString());
		assertEquals("2013-08-01", ((TextView) first.findViewById(R.id.tv_specialdate)).getText().toString());
		assertEquals("18款", ((TextView) first.findViewById(R.id.tv_size)).getText().toString());

		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(albums).getNextStartedActivity();
		// The album travels whole as a serializable extra.
		assertEquals("casual", ((Album) open.getSerializableExtra("item")).slug);
		AlbumItemActivity album = Robolectric.buildActivity(AlbumItemActivity.class, open).setup().get();
		ListView games = album.findViewById(R.id.album_listview);
		// 15 games first, then 18 after a scroll, matching the count the album row shows.
		waitFor(() -> games(games) == 15);
		assertEquals("休闲时光", ((TextView) album.findViewById(R.id.tv_name)).getText().toString());
		scrollToEnd(games);
		waitFor(() -> games(games) == 18);
		games.performItemClick(null, 2, 0);
		assertDetail(album, 112, "涂鸦跳跃");
		// The back button finishes the album screen.
		album.findViewById(R.id.btn_detail_back).performClick();
		assertTrue(album.isFinishing());
	}

	@Test
	public void anAlbumsBannerFetchedAfterItsRowWasDrawnShowsInTheRow() {
		// the first screen shown, so no other screen has fetched the banner before
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = albums.findViewById(R.id.special_listview);
		// the banner (228 px wide) replaces the default picture
		waitFor(() -> list.getChildCount() == 2 && ((BitmapDrawable) ((ImageView) list.getChildAt(0)
				.findViewById(R.id.iv_special)).getDrawable()).getBitmap().getWidth() == 228);
	}

	@Test
	public void theRowButtonFollowsTheGamesState() throws Exception {
		// An installed package and a saved download record are set up before the hall opens, so
		// rows are built with them present.
		installPackage("com.example.game05", 14);
		Asset asset = new Asset();
		asset.appId = 102;
		asset.appName = "愤怒的小鸟";
		asset.state = 2;
		// The record for game 102 is saved with state 2 before any list reads the database.
		KuaiWanDb.getInstance(app()).saveDownloadApp(new DownloadApp(asset));

		TabGameHallActivity hall = child(startMain());
		ListView list = ((Activity) child(hall)).findViewById(R.id.recommend_listview);
		waitFor(() -> games(list) == 15);
		assertTrue(((TextView) row(list, 0).findViewById(R.id.gamelist_item_size)).getText().toString().endsWith("KB"));
		// The first row is a plain game with an enabled download button; other rows show the saved
		// states.
		assertEquals("下载", button(list, 0).getText().toString());
		assertTrue(button(list, 0).isEnabled());
		assertEquals("暂停", button(list, 1).getText().toString());
		assertEquals("启动", button(list, 4).getText().toString());
	}

	@Test
	public void anIconWhoseCachedFileIsDamagedIsFetchedAgain() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no image from broken bytes
		// The cache path is the one FileUtils.getMD5Path derives from the icon URL, under the
		// image cache folder.
		File cached = new File(com.solletia.kuaiwan.constants.Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE
				+ FileUtils.getMD5Path(Catalogue.IMG + "icon_1.png"));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[512]); // bytes that are no image

		ListView list = ((Activity) child(child(startMain()))).findViewById(R.id.recommend_listview);
		waitFor(() -> games(list) == 15 && list.getChildCount() > 1); // the first game has icon_1
		ImageView icon = list.getChildAt(1).findViewById(R.id.game_icon);
		// A bitmap showing up proves the broken file was not used and the icon was fetched again.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
	}

	@Test
	public void aFailedRequestOffersRetry() {
		TabGameHallActivity hall = child(startMain());
		// Refusing starts only after the hall has loaded, so only the latest tab's request fails.
		StoreServer.setRefusing(true);
		hall.findViewById(R.id.game_hall_tab_latest).performClick();
		LatestActivity latest = child(hall);
		View error = latest.findViewById(R.id.net_error_center);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		StoreServer.setRefusing(false);
		// The retry comes after refusing is turned off, so it succeeds and hides the error view.
		error.findViewById(R.id.net_error_retry).performClick();
		ListView list = latest.findViewById(R.id.recommend_listview);
		waitFor(() -> games(list) == 15);
		assertEquals(View.GONE, error.getVisibility());
	}

	@Test
	public void aFailedAlbumPageShowsTheRetryRow() {
		Album casual = new Album();
		casual.slug = "casual";
		AlbumItemActivity album = Robolectric.buildActivity(AlbumItemActivity.class,
				new Intent(app(), AlbumItemActivity.class).putExtra("item", casual)).setup().get();
		ListView games = album.findViewById(R.id.album_listview);
		waitFor(() -> games(games) == 15);
		// The first page loads normally, so only the second page request is refused and a retry
		// row takes the footer's place.
		StoreServer.setRefusing(true);
		scrollToEnd(games);
		waitFor(() -> footer(games).findViewById(R.id.btn_retry) != null);
		StoreServer.setRefusing(false);
		footer(games).findViewById(R.id.btn_retry).performClick();
		waitFor(() -> games(games) == 18);
	}

	@Test
	public void anAlbumScrolledBeforeItsFirstPageListsEachPageOnce() {
		Album casual = new Album();
		casual.slug = "casual";
		// Only create runs here, so the list holds header and footer only while its first page
		// loads.
		ActivityController<AlbumItemActivity> opening = Robolectric.buildActivity(AlbumItemActivity.class,
				new Intent(app(), AlbumItemActivity.class).putExtra("item", casual)).create();
		ListView games = opening.get().findViewById(R.id.album_listview);
		// Reports an idle scroll at the end before the first page arrives. The counts 15 and then
		// 18 check that no page is listed twice.
		scrollWhileLoading(games, shadowOf(games).getOnScrollListener());
		opening.start().resume().visible();
		waitFor(() -> games(games) == 15);
		scrollToEnd(games);
		waitFor(() -> games(games) == 18);
	}

	@Test
	public void noSpecialGamesLeaveOnlyTheList() throws Exception {
		RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		// Reaches the private mHandler by reflection to send message 2 carrying an empty list of
		// special games.
		Field handler = RecommendActivity.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		Message.obtain((Handler) handler.get(recommend), 2, new ArrayList<Asset>()).sendToTarget();
		ListView list = recommend.findViewById(R.id.recommend_listview);
		// With no special games the banner view is removed, so findViewById returns null, while
		// the list still fills.
		waitFor(() -> recommend.findViewById(R.id.gallery_special) == null && games(list) == 15);
		waitFor(() -> recommend.findViewById(R.id.loading_center).getVisibility() == View.GONE);
	}

	/** The games (or rankings, albums) a list holds, without its header and footer rows. */
	static int games(ListView list) {
		return adapter(list).getCount();
	}

	private static Adapter adapter(ListView list) {
		Adapter a = list.getAdapter();
		// ListView wraps its adapter in HeaderViewListAdapter once it has headers or footers;
		// unwrapping leaves only data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static View row(ListView list, int index) {
		// Builds a fresh view from the data adapter, so index is a data index and the row need not
		// be on screen.
		return adapter(list).getView(index, null, list);
	}

	private static View footer(ListView list) {
		// Uses the wrapping adapter, whose last position is the footer row.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private static String name(ListView list, int index) {
		return ((TextView) row(list, index).findViewById(R.id.gamelist_item_name)).getText().toString();
	}

	private static Button button(ListView list, int index) {
		return row(list, index).findViewById(R.id.gamelist_item_btn);
	}

	/** The user's scroll to the end of a list whose first page is still loading (header and footer only). */
	static void scrollWhileLoading(ListView list, AbsListView.OnScrollListener listener) {
		// Measures and lays the list out at 480x800 so it has visible positions without a window.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Checks that the last row is visible, so the listener sees the list scrolled to its end.
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// No real scroll happens, so the listener is called directly.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Scrolls to the last row and lets the list settle, as a user's fling does. */
	static void scrollToEnd(ListView list) {
		// setSelection jumps to the last row, and the wait lets layout catch up before the idle
		// state is reported.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		// An idle state with the last row visible is what these lists take as the cue to load
		// their next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void assertDetail(Activity from, int flag, String game) {
		// getNextStartedActivity takes the queued intent, so each call checks only the most recent
		// start.
		Intent detail = shadowOf(from).getNextStartedActivity();
		assertNotNull(detail);
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(flag, detail.getIntExtra("from_flag", 0));
		assertEquals(game, ((Asset) detail.getSerializableExtra("data")).appName);
	}
}
