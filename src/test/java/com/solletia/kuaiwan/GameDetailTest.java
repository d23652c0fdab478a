/*
 * Drives the game detail screen against the test store. Each test reaches a GameDetailActivity
 * either by tapping a hall row or by building one from an intent. It waits for the page's fields
 * to load, then exercises the description toggle, related games, screenshots, sharing, comments
 * and guides. openFromHall and open are the shared entry points, and related, openCommentScreen,
 * commentsAfterARetry and comment wrap the multi-step setups. Loaded data arrives later, so every
 * check on it goes through waitFor. StoreServer.setRefusing and TempConstants.online_token are
 * global state, so a test that turns refusing on turns it off again before going on.
 */
package com.solletia.kuaiwan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.ui.view.CommentDialog;
import com.solletia.kuaiwan.ui.view.gallery.MyGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

/**
 * startMain, child, waitFor and app come from StoreTestCase.
 */
public class GameDetailTest extends StoreTestCase {

	/** Taps the hall's first recommended game (101) and opens the page its row starts. */
	static GameDetailActivity openFromHall() {
		// The hall sits inside the main screen and the recommended list inside the hall, so child
		// is applied twice.
		TabGameHallActivity hall = child(startMain());
		RecommendActivity recommended = child(hall);
		ListView list = recommended.findViewById(R.id.recommend_listview);
		// Waits for more than two rows so the click at position 1 lands on a loaded game and not
		// on an empty list.
		waitFor(() -> list.getAdapter().getCount() > 2);
		// performItemClick with a null view still fires the list's item click listener.
		list.performItemClick(null, 1, 0);
		// The row click only queues an intent; getNextStartedActivity takes it and open builds the
		// page from it.
		return open(shadowOf(recommended).getNextStartedActivity());
	}

	/** Builds the detail page the intent starts and waits for its info. */
	static GameDetailActivity open(Intent intent) {
		// setup runs create, start, resume and visible, so the page starts loading its info at
		// once.
		GameDetailActivity detail = Robolectric.buildActivity(GameDetailActivity.class, intent).setup().get();
		// Both the type and the name must be filled before the page counts as loaded.
		waitFor(() -> text(detail, R.id.type).length() > 0 && text(detail, R.id.detail_name).length() > 0);
		return detail;
	}

	static String text(android.app.Activity a, int id) {
		// The cast fails the test right at the lookup if the id names a view that is not a
		// TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static MyGallery related(GameDetailActivity detail) {
		MyGallery gallery = detail.findViewById(R.id.gallery_relative_recommend);
		// The related section counts as loaded only once the gallery has children and the label
		// text is set.
		waitFor(() -> gallery.getChildCount() > 0 && text(detail, R.id.label).length() > 0);
		return gallery;
	}

	@Test
	public void aHallRowShowsTheGamesInfoAndTheDescriptionExpands() {
		GameDetailActivity detail = openFromHall();
		assertEquals("植物大战僵尸", text(detail, R.id.detail_name));
		assertEquals("植物大战僵尸", text(detail, R.id.tv_gamename));
		assertEquals("休闲益智", text(detail, R.id.type));
		assertEquals("中文", text(detail, R.id.language));
		assertEquals("1.0", text(detail, R.id.version));
		assertEquals("2013-01-01", text(detail, R.id.update_time));
		// The info line joins type, language and update time with a single backslash, written as
		// an escaped pair in the Java string.
		assertEquals("休闲益智\\中文\\2013-01-01", text(detail, R.id.detail_info_textview));
		assertEquals(detail.getString(R.string.ad_yes), text(detail, R.id.tv_ad));
		// Only the unit suffix is checked, so the number itself is left free.
		assertTrue(text(detail, R.id.detail_size).endsWith("KB"));
		// The rating is shown as a background drawable, so the check reads which resource it was
		// created from.
		assertEquals(R.drawable.star_4,
				shadowOf(detail.findViewById(R.id.detail_ratingBar).getBackground()).getCreatedFromResId());

		// The collapsed text is read first so it can be compared with the expanded text.
		String shortDesc = text(detail, R.id.desc);
		detail.findViewById(R.id.expanded).performClick();
		String full = text(detail, R.id.desc);
		assertTrue(full.endsWith(detail.getString(R.string.announce)));
		// For example, the collapsed text is characters 0 to 99 of the full text plus three dots,
		// and the full text ends with the announce string.
		assertEquals(full.substring(0, 100) + "...", shortDesc);
		assertEquals(detail.getString(R.string.collapse), text(detail, R.id.expanded));
		// A second click collapses the text back to exactly the earlier string.
		detail.findViewById(R.id.expanded).performClick();
		assertEquals(shortDesc, text(detail, R.id.desc));

		// The screenshot strip holds three images and the related gallery five games.
		assertEquals(3, ((ViewGroup) detail.findViewById(R.id.pic_layout)).getChildCount());
		MyGallery gallery = related(detail);
		assertEquals(5, gallery.getCount());
	}

	@Test
	public void aRelatedGameOpensItsOwnPageWithTheSameFields() {
		GameDetailActivity detail = openFromHall();
		MyGallery gallery = related(detail);
		// a tap on the third item: 开心消消乐 (116), English, with ads
		View item = gallery.getChildAt(2);
		assertEquals("开心消消乐", ((TextView) item.findViewById(R.id.label)).getText().toString());
		// Sends a down and then an up event 10 ms apart at the same centre point, so the gallery
		// takes it as a tap and not a fling.
		float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Intent next = shadowOf(detail).getNextStartedActivity();
		// The related-game intent carries from_flag 115, and the current page finishes itself.
		assertEquals(115, next.getIntExtra("from_flag", 0));
		assertTrue(detail.isFinishing());

		// The new page fills the same fields from the other game's data.
		GameDetailActivity other = open(next);
		assertEquals("开心消消乐", text(other, R.id.detail_name));
		assertEquals("English", text(other, R.id.language));
		assertEquals("2013-04-18", text(other, R.id.update_time));
		assertEquals(other.getString(R.string.ad_yes), text(other, R.id.tv_ad));
	}

	@Test
	public void aScreenshotOpensFullScreenAtItAndTheGifPlays() {
		GameDetailActivity detail = openFromHall();
		ViewGroup shots = detail.findViewById(R.id.pic_layout);
		// Clicks the second screenshot, index 1, so the viewer must open at that same index.
		shots.getChildAt(1).performClick();
		Intent show = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShotImgShowActivity.class.getName(), show.getComponent().getClassName());

		ShotImgShowActivity viewer = Robolectric.buildActivity(ShotImgShowActivity.class, show).setup().get();
		ViewPager pager = viewer.findViewById(R.id.vp_shot);
		ViewGroup dots = viewer.findViewById(R.id.shot_img_show_numview);
		assertEquals(1, pager.getCurrentItem());
		// There is one dot per screenshot, and only the dot at the current page has the selected
		// icon.
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.recommend_circle_icon_selected,
				shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());

		// Moving the pager moves the selected dot with it, and index 2 is the GIF.
		pager.setCurrentItem(2);
		assertEquals(R.drawable.recommend_circle_icon_selected,
				shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
		assertTrue(show.getStringArrayListExtra("shot_imgs").get(2).endsWith(".gif"));
		// a frame that GifHelper decoded from the 60x90 GIF
		waitFor(() -> {
			// The pager also holds neighbouring pages, so every child is scanned for the decoded
			// frame.
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageView page = (ImageView) pager.getChildAt(i);
				if (page.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 60) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void shareSendsTheGamesNameThroughAChooser() {
		GameDetailActivity detail = openFromHall();
		detail.findViewById(R.id.btn_detail_share).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT. Its text must contain the game
		// name inside title brackets.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("《植物大战僵尸》"));
	}

	/** Opens the comments tab and its submit screen. */
	static CommitCommentActivity openCommentScreen(GameDetailActivity detail) {
		// The submit button lives on the comments tab, so the tab is selected first.
		detail.findViewById(R.id.detail_tab_comment).performClick();
		detail.findViewById(R.id.btn_comment_submit).performClick();
		Intent submit = shadowOf(detail).getNextStartedActivity();
		return Robolectric.buildActivity(CommitCommentActivity.class, submit).setup().get();
	}

	@Test
	public void aPostedCommentStandsAtTheTopAfterASilentReLogin() {
		GameDetailActivity detail = openFromHall();
		CommitCommentActivity submit = openCommentScreen(detail);
		View empty = detail.findViewById(R.id.game_detail_comment_empty_layout);
		// The test starts from a comment list that the store returns empty.
		waitFor(() -> empty.getVisibility() == View.VISIBLE);

		// Sets a token the store is expected to reject, so the post succeeds only if the screen
		// logs in again and stores a new token.
		TempConstants.online_token = "stale";
		((TextView) submit.findViewById(R.id.comment_content)).setText("好玩，推荐");
		((RatingBar) submit.findViewById(R.id.comment_ratingBar)).setRating(4);
		submit.findViewById(R.id.btn_submit).performClick();
		// The submit screen finishes itself only after a successful post.
		waitFor(() -> submit.isFinishing());
		assertFalse("stale".equals(TempConstants.online_token));
		assertEquals(1, shadowOf(submit).getResultCode());
		// Robolectric does not pass results between separately built activities, so receiveResult
		// hands result code 1 and its intent to the detail page.
		shadowOf(detail).receiveResult(submit.getIntent(), 1, shadowOf(submit).getResultIntent());
		ListView list = detail.findViewById(R.id.comments_listview);
		// The new comment goes to the top of the list and the empty layout hides without a reload.
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("好玩，推荐", ((Comment) list.getItemAtPosition(0)).content);

		// the store keeps it: the page opened again lists it from the server
		GameDetailActivity again = openFromHall();
		again.findViewById(R.id.detail_tab_comment).performClick();
		ListView listed = again.findViewById(R.id.comments_listview);
		// Checks item 0 for null as well as the count, so the first row is really filled.
		waitFor(() -> listed.getAdapter().getCount() > 0 && listed.getItemAtPosition(0) != null);
		Comment c = (Comment) listed.getItemAtPosition(0);
		assertEquals("好玩，推荐", c.content);
		// A rating of 4 on the bar comes back as 8, twice the star value.
		assertEquals(8, c.rating);
		assertEquals("匿名用户", c.author);
	}

	@Test
	public void theCommentDialogStaysOpenAndSaysSoWhenTheStoreRefusesTheComment() {
		GameDetailActivity detail = openFromHall();
		detail.findViewById(R.id.detail_tab_comment).performClick();
		View empty = detail.findViewById(R.id.game_detail_comment_empty_layout);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		// Builds the dialog directly, with the detail page as both its context and its third
		// argument.
		CommentDialog dialog = new CommentDialog(detail, R.style.comment_dialog, detail);
		dialog.setAppId(999); // a game the store does not have
		dialog.show();
		((TextView) dialog.findViewById(R.id.comment_content)).setText("好玩，推荐");
		dialog.findViewById(R.id.btn_submit).performClick();
		// Waits for either outcome, so a dialog that wrongly closes fails the assertion below
		// instead of timing out.
		waitFor(() -> !dialog.isShowing() || ShadowToast.getLatestToast() != null);
		assertTrue(dialog.isShowing());
		assertEquals("评论发表失败!", ShadowToast.getTextOfLatestToast());
		// The spinner is hidden again and the page's empty comment list is left as it was.
		assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	/** Opens the comments tab while the store refuses, then taps the retry row with the store back. */
	static ListView commentsAfterARetry(GameDetailActivity detail) {
		// While refusing is on, the comments request fails and a retry row shows inside the list.
		StoreServer.setRefusing(true);
		detail.findViewById(R.id.detail_tab_comment).performClick();
		ListView list = detail.findViewById(R.id.comments_listview);
		waitFor(() -> list.findViewById(R.id.btn_retry) != null);
		// Refusing must be turned off before the click, or the retry fails as well.
		StoreServer.setRefusing(false);
		list.findViewById(R.id.btn_retry).performClick();
		return list;
	}

	@Test
	public void aFailedCommentListOffersRetryAndAGameWithoutGuidesSaysSo() {
		GameDetailActivity detail = openFromHall();
		ListView list = commentsAfterARetry(detail);
		View loading = detail.findViewById(R.id.loading_center);
		// Once loading is gone the retried request is done, and the retry row must have left the
		// list.
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertTrue(list.findViewById(R.id.btn_retry) == null);

		// 113 has no guides; its page opened as a related game's
		Asset game = new Asset();
		game.appId = 113;
		// Only appId is set on the Asset; open then waits for the page to load the rest.
		GameDetailActivity other = open(new Intent(app(), GameDetailActivity.class).putExtra("from_flag", 115)
				.putExtra("data", game));
		other.findViewById(R.id.detail_tab_guide).performClick();
		View noGuides = other.findViewById(R.id.game_detail_guide_empty_layout);
		waitFor(() -> noGuides.getVisibility() == View.VISIBLE);
	}

	/** Writes a comment on the game's submit screen and sends it. */
	static CommitCommentActivity comment(int game, String text) {
		// Starts the submit screen with only the appid extra, so no rating is set.
		CommitCommentActivity submit = Robolectric.buildActivity(CommitCommentActivity.class,
				new Intent(app(), CommitCommentActivity.class).putExtra("appid", game)).setup().get();
		((TextView) submit.findViewById(R.id.comment_content)).setText(text);
		submit.findViewById(R.id.btn_submit).performClick();
		return submit;
	}

	@Test
	public void afterARetriedCommentPageTheNextPageLoadsOnScrolling() {
		// Posts 11 comments on game 105 so the list needs two pages: ten, then one.
		for (int i = 1; i <= 11; i++) {
			CommitCommentActivity submit = comment(105, "第" + i + "条");
			// Each post must finish before the next screen is built.
			waitFor(() -> submit.isFinishing());
		}
		Asset game = new Asset();
		game.appId = 105;
		// The first page comes from the retry and not from the tab click, so the test checks
		// paging after a retried first page.
		ListView list = commentsAfterARetry(open(new Intent(app(), GameDetailActivity.class).putExtra("from_flag", 115)
				.putExtra("data", game)));
		// games counts only the wrapped adapter, so header and retry rows are left out.
		waitFor(() -> GameHallTest.games(list) == 10);
		GameHallTest.scrollToEnd(list);
		waitFor(() -> GameHallTest.games(list) == 11);
	}

	@Test
	public void aCommentTheStoreRefusesStaysOnItsScreen() {
		CommitCommentActivity submit = comment(999, "好玩"); // a game the store no longer has
		waitFor(() -> "评论发表失败!".equals(ShadowToast.getTextOfLatestToast()));
		// A refused post leaves the screen open with its spinner hidden again.
		assertFalse(submit.isFinishing());
		assertEquals(View.GONE, submit.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void anEmptyCommentIsRefused() {
		CommitCommentActivity submit = openCommentScreen(openFromHall());
		((TextView) submit.findViewById(R.id.comment_content)).setText("  ");
		submit.findViewById(R.id.btn_submit).performClick();
		assertEquals("小样儿,话都不说一句,还想评论!", ShadowToast.getTextOfLatestToast());
		assertFalse(submit.isFinishing());
		assertEquals(View.GONE, submit.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void theGuidesTabListsTheGamesGuidesAndOpensOne() {
		GameDetailActivity detail = openFromHall();
		detail.findViewById(R.id.detail_tab_guide).performClick();
		ListView list = detail.findViewById(R.id.guide_listview);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("植物大战僵尸攻略第1篇", ((Guide) list.getItemAtPosition(0)).title);
		// The date is read from a freshly built row view, so the row need not be on screen.
		assertEquals("2013-07-01 09:30:00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.guide_date)).getText().toString());
		list.performItemClick(null, 0, 0);
		Intent guide = shadowOf(detail).getNextStartedActivity();
		assertEquals(GuideDetailActivity.class.getName(), guide.getComponent().getClassName());
		// The guide intent carries flag 123 and the Guide itself as a serializable extra.
		assertEquals(123, guide.getIntExtra("flag", 0));
		assertEquals("植物大战僵尸攻略第1篇", ((Guide) guide.getSerializableExtra("data")).title);
	}
}
