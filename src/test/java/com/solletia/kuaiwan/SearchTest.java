/*
 * Exercises the game search screen: the keyword cloud built from stored and served words,
 * suggestions while typing, game and guide result tabs with paging and empty messages, Back and
 * the clear icon, and retry after refused requests. GameSearchActivity holds the text field and
 * shows one child at a time, either the keyword cloud or GameSearchResultListActivity, and each
 * test follows which of the two is current. The helpers type and wait for the suggestion overlay,
 * swipe the cloud past its animation, and collect row texts by building each adapter view.
 * StoreServer.setRefusing switches failing requests on and off, and KuaiWanDb is seeded directly
 * where the stored words matter.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.KeywordsFlow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import storeserver.StoreServer;

public class SearchTest extends StoreTestCase {

	/**
	 * The cloud's two twelve-word pages together must be exactly this set of 24 words.
	 */
	static final List<String> KEYWORDS = Arrays.asList("植物大战僵尸", "愤怒的小鸟", "跑酷", "赛车", "三国", "消除",
			"射击", "棋牌", "Temple Run", "塔防", "僵尸", "水果", "飞行", "冒险", "益智", "象棋", "斗地主", "捕鱼", "萝卜",
			"切绳子", "泡泡龙", "街机", "PSP", "Bubble");

	@Test
	public void theKeywordCloudShowsTwelveWordsSwipesToTheNextAndATapSearches() throws Exception {
		GameSearchActivity search = open();
		KeywordsFlow flow = child(search).findViewById(R.id.keywordsFlow);
		// A swipe adds the next twelve views instead of replacing the first, so the count goes
		// from 12 to 24 and the newest page is always the last twelve children.
		waitFor(() -> flow.getChildCount() == 12);
		Set<String> first = lastWords(flow);
		swipe(flow);
		waitFor(() -> flow.getChildCount() == 24);
		Set<String> next = lastWords(flow);
		next.addAll(first);
		assertEquals(new HashSet<String>(KEYWORDS), next);

		// Child 23 is the last view, so it belongs to the page shown after the swipe.
		TextView word = (TextView) flow.getChildAt(23);
		word.performClick();
		assertEquals(word.getText().toString(), field(search).getText().toString());
		GameSearchResultListActivity results = child(search);
		assertEquals(word.getText().toString(), results.getIntent().getStringExtra("keyword"));
	}

	@Test
	public void aStoredStyledKeywordWhoseColourIsNoHexStillShows() throws Exception {
		// The view's text is the whole stored JSON string, not only its name. The colour "red" is
		// not a hex value, and the word must still appear.
		String styled = "{\"name\":\"红色赛车\",\"color\":\"red\",\"size\":20}";
		KuaiWanDb.getInstance(app()).saveKeywords(new ArrayList<String>(Arrays.asList(styled)));
		KeywordsFlow flow = child(open()).findViewById(R.id.keywordsFlow);
		waitFor(() -> flow.getChildCount() > 0);
		// At most three swipes are tried, each waiting for the child count to change, before the
		// final check.
		for (int page = 1; page < 4 && !lastWords(flow).contains(styled); page++) {
			final int before = flow.getChildCount();
			swipe(flow);
			waitFor(() -> flow.getChildCount() != before);
		}
		assertTrue(lastWords(flow).contains(styled));
	}

	@Test
	public void typingShowsSuggestionsAndPickingOneSearchesIt() {
		GameSearchActivity search = open();
		type(search, "僵尸");
		View overlay = search.findViewById(R.id.autocomplete_result);
		ListView suggestions = search.findViewById(R.id.autocomplete_result_listview);
		// "僵尸" brings two suggestions, and the longer name comes first.
		assertEquals(Arrays.asList("植物大战僵尸", "僵尸"), texts(suggestions, R.id.textview));

		suggestions.performItemClick(null, 0, 0);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("植物大战僵尸", field(search).getText().toString());
		GameSearchResultListActivity results = child(search);
		// The results get the typed text as skeyword and "0" as suggest, while the field shows the
		// picked suggestion.
		assertEquals("僵尸", results.getIntent().getStringExtra("skeyword"));
		assertEquals("0", results.getIntent().getStringExtra("suggest"));
		assertEquals(Arrays.asList("植物大战僵尸"), rows(results, R.id.gamelist_item_name, 1));
		// Back from these results returns to the cloud
		assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(child(search) instanceof GameSearchKeyWordActivity);
		assertFalse(search.isFinishing());
	}

	@Test
	public void theSearchButtonSearchesGamesAndGuidesAndRowsOpenThem() {
		GameSearchActivity search = open();
		search.findViewById(R.id.button_search).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Searching with an empty field shows only a toast and changes no screen.
		assertEquals(app().getString(R.string.keyword_cannot_null), ShadowToast.getTextOfLatestToast());

		type(search, "Temple Run");
		ListView suggestions = search.findViewById(R.id.autocomplete_result_listview);
		assertEquals(Arrays.asList("Temple Run", "Temple Run 2"), texts(suggestions, R.id.textview));
		search.findViewById(R.id.button_search).performClick();
		assertEquals(View.GONE, search.findViewById(R.id.autocomplete_result).getVisibility());
		GameSearchResultListActivity results = child(search);
		assertEquals(Arrays.asList("Temple Run 2"), rows(results, R.id.gamelist_item_name, 1));
		ListView list = results.findViewById(R.id.listview_search_result);
		list.performItemClick(null, 0, 0);
		// Starts are read from the search activity's shadow, which holds the result row's start.
		Intent detail = shadowOf((Activity) search).getNextStartedActivity();
		assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(112, detail.getIntExtra("from_flag", 0));
		assertEquals(109, ((Asset) detail.getSerializableExtra("data")).appId);

		results.findViewById(R.id.radio_guide).performClick();
		assertEquals(Arrays.asList("Temple Run 2攻略第1篇"), rows(results, R.id.guide_title, 1));
		// The list is read directly, because rows already waited for the single guide row.
		assertEquals(Arrays.asList("2013-07-09 09:30:00"), texts(list, R.id.guide_date));
		list.performItemClick(null, 0, 0);
		Intent guide = shadowOf((Activity) search).getNextStartedActivity();
		assertEquals(GuideDetailActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals("509", ((Guide) guide.getSerializableExtra("data")).guideId);
	}

	@Test
	public void backAndTheClearIconReturnToTheCloudWithAnEmptyField() {
		GameSearchActivity search = open();
		type(search, "三国");
		search.findViewById(R.id.button_search).performClick();
		assertTrue(child(search) instanceof GameSearchResultListActivity);
		assertTrue(search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(child(search) instanceof GameSearchKeyWordActivity);
		assertEquals("", field(search).getText().toString());

		type(search, "三国");
		search.findViewById(R.id.button_search).performClick();
		TextView field = field(search);
		waitFor(() -> field.getWidth() > 0);
		// The touch lands 2 px inside the right padding at half the height, where the clear icon
		// sits. That one down event returns to the cloud and empties the field.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				field.getWidth() - field.getPaddingRight() - 2, field.getHeight() / 2, 0));
		assertTrue(child(search) instanceof GameSearchKeyWordActivity);
		assertEquals("", field.getText().toString());
	}

	@Test
	public void afterANetworkErrorRetryAsksAgain() {
		// With requests refused, the cloud shows its error view. Its retry button is used once the
		// server answers again.
		StoreServer.setRefusing(true);
		GameSearchActivity search = open();
		View cloudError = child(search).findViewById(R.id.net_error_center);
		waitFor(() -> cloudError.getVisibility() == View.VISIBLE);
		StoreServer.setRefusing(false);
		cloudError.findViewById(R.id.net_error_retry).performClick();
		KeywordsFlow flow = child(search).findViewById(R.id.keywordsFlow);
		waitFor(() -> flow.getChildCount() == 12);

		StoreServer.setRefusing(true);
		field(search).setText("斗地主");
		search.findViewById(R.id.button_search).performClick();
		GameSearchResultListActivity results = child(search);
		// The retry button is polled as non-null because the results page adds it only after its
		// request fails.
		waitFor(() -> results.findViewById(R.id.btn_retry) != null);
		StoreServer.setRefusing(false);
		results.findViewById(R.id.btn_retry).performClick();
		assertEquals(Arrays.asList("斗地主"), rows(results, R.id.gamelist_item_name, 1));
	}

	@Test
	public void theCloudKeepsStoredWordsUpToSixty() {
		// 50 stored words plus the 24 served ones make 74, and the table is left with 60 that
		// include all 24 served words.
		ArrayList<String> old = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			old.add("旧词" + i);
		}
		KuaiWanDb.getInstance(app()).saveKeywords(old);
		GameSearchActivity search = open();
		KeywordsFlow flow = child(search).findViewById(R.id.keywordsFlow);
		waitFor(() -> flow.getVisibility() == View.VISIBLE);
		Set<String> stored = KuaiWanDb.getInstance(app()).getAllKeywords();
		assertEquals(60, stored.size());
		assertTrue(stored.containsAll(KEYWORDS));
	}

	@Test
	public void eachTabPagesAndShowsItsOwnNoDataView() {
		GameSearchActivity search = open();
		type(search, "游戏");
		search.findViewById(R.id.button_search).performClick();
		GameSearchResultListActivity results = child(search);
		ListView list = results.findViewById(R.id.listview_search_result);
		// The first page has 10 rows. Selecting the last row and reporting scroll state 0 (idle)
		// loads the next page, which gives 20 distinct names.
		assertEquals(10, rows(results, R.id.gamelist_item_name, 10).size());
		list.setSelection(list.getCount() - 1);
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		List<String> twenty = rows(results, R.id.gamelist_item_name, 20);
		assertEquals(20, new HashSet<String>(twenty).size());

		// no guide title holds the word
		results.findViewById(R.id.radio_guide).performClick();
		// The guide tab shows its own no-data text in R.id.msg, separate from the games tab's
		// text.
		TextView noData = results.findViewById(R.id.msg);
		waitFor(() -> noData.isShown());
		assertEquals(app().getString(R.string.no_data_found_guide), noData.getText().toString());

		field(search).setText("没有这个");
		search.findViewById(R.id.button_search).performClick();
		TextView noGame = ((GameSearchResultListActivity) child(search)).findViewById(R.id.msg);
		waitFor(() -> noGame.isShown());
		assertEquals(app().getString(R.string.no_data_found_game), noGame.getText().toString());
	}

	static GameSearchActivity open() {
		return Robolectric.buildActivity(GameSearchActivity.class).setup().get();
	}

	/** Types text that has suggestions, and waits for them as a user would. */
	static void type(GameSearchActivity search, String text) {
		field(search).setText(text);
		waitFor(() -> search.findViewById(R.id.autocomplete_result).getVisibility() == View.VISIBLE);
	}

	static TextView field(GameSearchActivity search) {
		return search.findViewById(R.id.edittext_keyword);
	}

	/** Swipes the cloud once its last page has come in: it takes no swipe while it animates. */
	static void swipe(KeywordsFlow flow) throws InterruptedException {
		// Sleeping in real time lets the current page's animation end, since waitFor cannot tell
		// when it is over.
		Thread.sleep(KeywordsFlow.ANIM_DURATION + 50);
		// A down at x=20 and an up at x=200, 50 ms later, make a 180 px swipe to the right, sent
		// straight to the cloud's touch listener.
		shadowOf(flow).getOnTouchListener().onTouch(flow, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		shadowOf(flow).getOnTouchListener().onTouch(flow, MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200, 20, 0));
	}

	/** The words of the cloud's last twelve views: the page shown last. */
	static Set<String> lastWords(KeywordsFlow flow) {
		Set<String> words = new HashSet<String>();
		// With fewer than twelve children, the start clamps to 0 and every word is read.
		for (int i = Math.max(0, flow.getChildCount() - 12); i < flow.getChildCount(); i++) {
			words.add(((TextView) flow.getChildAt(i)).getText().toString());
		}
		return words;
	}

	/** The result rows' texts once there are count of them. */
	static List<String> rows(GameSearchResultListActivity results, int id, int count) {
		ListView list = results.findViewById(R.id.listview_search_result);
		// Waits until the count is exactly the one asked for, then builds the rows again for the
		// returned list.
		waitFor(() -> texts(list, id).size() == count);
		return texts(list, id);
	}

	/** The text of view id in each row of the list (footers have none). */
	static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh, with no view to reuse. Rows without the id, such as
			// footers, are skipped.
			TextView text = adapter.getView(i, null, list).findViewById(id);
			if (text != null) {
				out.add(text.getText().toString());
			}
		}
		return out;
	}
}
