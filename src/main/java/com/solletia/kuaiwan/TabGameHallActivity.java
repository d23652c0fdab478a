/*
 * Runs the game hall's tabs inside one ActivityGroup. A tap in the RadioGroup maps the checked id
 * to a tab index, and showActivity starts the matching child activity through the
 * LocalActivityManager under a fixed tag. It then puts that child's decor view in place of
 * whatever the content FrameLayout held. The Top tab has a second level: showDetailActivity(id, …)
 * swaps in TopContentActivity and sets tab_flag_detail, so later taps on Top reopen the detail
 * until backToColumnActivity clears the flag. currentTAB records the screen on show so Back on the
 * detail returns to the ranking list.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class TabGameHallActivity extends ActivityGroup {

	private static final String TAG = "TabGameHallActivity";

	/**
	 * Internal screen indices, not view ids. TAB_TOP_DETAIL has no radio button; it only marks
	 * that the Top detail screen is in the container.
	 */
	private static final int TAB_RECOMMEND = 0;
	private static final int TAB_LATEST = 1;
	private static final int TAB_HOTEST = 2;
	private static final int TAB_TOP = 3;
	private static final int TAB_SPECIAL = 5;
	private static final int TAB_TOP_DETAIL = 4;

	/**
	 * Screen now in the container. Only onKeyDown reads it, comparing it with TAB_TOP_DETAIL.
	 */
	private int currentTAB;

	/**
	 * Ids under which the LocalActivityManager keeps each child activity, one per screen.
	 */
	private static final String STRING_RECOMMEND = "STRING_RECOMMEND";
	private static final String STRING_LATEST = "STRING_LATEST";
	private static final String STRING_HOTEST = "STRING_HOTEST";
	private static final String STRING_TOP = "STRING_TOP";
	private static final String STRING_SPECIAL = "STRING_SPECIAL";
	private static final String STRING_TOP_CONTENT = "STRING_TOP_CONTENT";

	/**
	 * Set when a ranking detail is opened and cleared by backToColumnActivity. While true,
	 * choosing the Top tab shows the detail instead of the ranking list.
	 */
	private boolean tab_flag_detail = false;
	private RelativeLayout tab_layout = null;
	private RadioGroup tab_group = null;
	private RadioButton tab_recommend = null;
	private RadioButton tab_latest = null;
	private RadioButton tab_hotest = null;
	private RadioButton tab_top = null;
	private RadioButton tab_special = null;
	private FrameLayout container = null;

	
	private ArrayList<Asset> appList ;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_game_hall_activity);
		// Stored again in onResume, because the child activities write themselves into the same
		// static field in their own onResume.
		Config.currentContext = this;
		initUi();
		// The listener fires only when the checked button changes, so the first screen is started
		// here directly.
		showActivity(TAB_RECOMMEND);

	}
 
	private void initUi() {
		container = (FrameLayout) findViewById(R.id.content_layout);
		tab_layout = (RelativeLayout) findViewById(R.id.tabs_recommend_layout);
		tab_group = (RadioGroup) findViewById(R.id.game_hall_tabgroup);
		tab_recommend = (RadioButton) findViewById(R.id.game_hall_tab_recommend);
		tab_latest = (RadioButton) findViewById(R.id.game_hall_tab_latest);
		tab_hotest = (RadioButton) findViewById(R.id.game_hall_tab_hotest);
		tab_top = (RadioButton) findViewById(R.id.game_hall_tab_top);
		tab_special = (RadioButton) findViewById(R.id.game_hall_tab_special);

		tab_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						switchTabTextColor(checkedId);
						// Any checked id not listed below falls back to the Recommend screen.
						int act = TAB_RECOMMEND;

						switch (checkedId) {
						case R.id.game_hall_tab_recommend:
							act = TAB_RECOMMEND;
							break;
						case R.id.game_hall_tab_latest:
							act = TAB_LATEST;
							break;
						case R.id.game_hall_tab_hotest:
							act = TAB_HOTEST;
							break;
						case R.id.game_hall_tab_top:
							act = TAB_TOP;
							break;
						case R.id.game_hall_tab_special:
							act =TAB_SPECIAL;
							break;
						}
						showActivity(act);

					}
				});
	}

	/**
	 * Gives the checked button the highlight colour and sets each of the other four to black. An
	 * id matching none of them leaves all five black.
	 */
	void switchTabTextColor(int checkedId) {
		if (checkedId == R.id.game_hall_tab_recommend) {
			tab_recommend.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		} else {
			tab_recommend.setTextColor(getResources().getColor(R.color.black));
		}

		if (checkedId == R.id.game_hall_tab_latest) {
			tab_latest.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		} else {
			tab_latest.setTextColor(getResources().getColor(R.color.black));
		}

		if (checkedId == R.id.game_hall_tab_hotest) {
			tab_hotest.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		} else {
			tab_hotest.setTextColor(getResources().getColor(R.color.black));
		}

		if (checkedId == R.id.game_hall_tab_top) {
			tab_top.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		} else {
			tab_top.setTextColor(getResources().getColor(R.color.black));
		}

		if (checkedId == R.id.game_hall_tab_special) {
			tab_special.setTextColor(getResources().getColor(
					R.color.tab_font_guide1));
		} else {
			tab_special.setTextColor(getResources().getColor(R.color.black));
		}

	}

	/**
	 * Example: for TAB_TOP with tab_flag_detail true, showDetailActivity() fills the container and
	 * sets currentTAB itself. flag then skips the two-argument call, which would otherwise replace
	 * the detail with the list.
	 */
	private void showActivity(int what_tab) {
		String tag = null;
		Intent intent = null;

		boolean flag = false;

		switch (what_tab) {
		case TAB_RECOMMEND:
			currentTAB = TAB_RECOMMEND;
			tag = STRING_RECOMMEND;
			intent = new Intent(this, RecommendActivity.class);
			break;
		case TAB_LATEST:
			currentTAB = TAB_LATEST;
			tag = STRING_LATEST;
			intent = new Intent(this, LatestActivity.class);
			break;
		case TAB_HOTEST:
			currentTAB = TAB_HOTEST;
			tag = STRING_HOTEST;
			intent = new Intent(this, HotestActivity.class);
			break;
		case TAB_TOP:
			if (tab_flag_detail) {
				LogUtil.d(TAG, "tab_flag_detail == true");
				showDetailActivity();
				flag = true;
			} else {
				currentTAB = TAB_TOP;
				tag = STRING_TOP;
				intent = new Intent(this, TopActivity.class);
			}
			break;
		case TAB_SPECIAL:
			currentTAB = TAB_SPECIAL;
			tag = STRING_SPECIAL;
			intent = new Intent(this, AlbumActivity.class);
			break;
		}

		if (!flag)
			showActivity(tag, intent);
	}

	/**
	 * The container is emptied first so it holds one child's decor view at a time. A view can have
	 * only one parent, so a decor view must also be detached before it can be added back on a
	 * later switch.
	 */
	private void showActivity(String tag, Intent intent) {
		container.removeAllViews();
		container.addView(getLocalActivityManager().startActivity(tag, intent)
				.getDecorView());
	}

	/**
	 * Reopens the detail under the same tag with a plain intent, carrying none of the ranking
	 * extras.
	 */
	private void showDetailActivity() {
		Intent intent = new Intent(this, TopContentActivity.class);
		Window window = getLocalActivityManager().startActivity(
				STRING_TOP_CONTENT, intent);
		container.removeAllViews();
		container.addView(window.getDecorView());
		currentTAB = TAB_TOP_DETAIL;
	}

	/**
	 * Called by TopActivity when a ranking row is tapped. Opening the detail sets tab_flag_detail,
	 * so the Top tab keeps showing this ranking until backToColumnActivity runs.
	 */
	public void showDetailActivity(String id, String name, String icon_url,
			String desc) {
		Intent intent = new Intent(this, TopContentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With FLAG_ACTIVITY_CLEAR_TOP, the LocalActivityManager restarts an existing child under
		// the same id instead of reusing it, so a different ranking gets fresh extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("top_id", id);
		intent.putExtra("top_name", name);
		intent.putExtra("top_icon_url", icon_url);
		intent.putExtra("top_desc", desc);

		Window window = getLocalActivityManager().startActivity(
				STRING_TOP_CONTENT, intent);
		container.removeAllViews();
		container.addView(window.getDecorView());
		tab_flag_detail = true;
		currentTAB = TAB_TOP_DETAIL;
	}

	/**
	 * Called by TopContentActivity.back() and by this group's onKeyDown. The flag must be cleared
	 * before showActivity(TAB_TOP); otherwise TAB_TOP would route straight back to the detail.
	 */
	public void backToColumnActivity() {
		currentTAB = TAB_TOP;
		tab_flag_detail = false;
		showActivity(TAB_TOP);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.e(TAG, "onKeyDown");
		boolean handle = false;
		// Back on the detail screen goes back to the ranking list rather than leaving the hall.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentTAB == TAB_TOP_DETAIL) {
			backToColumnActivity();
			handle = true;
		} else {
			// When this group sits inside another activity, Back is forwarded to it. Otherwise the
			// default handling applies.
			Activity activity = this.getParent();
			if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
				handle = activity.onKeyDown(keyCode, event);
			} else {
				handle = super.onKeyDown(keyCode, event);
			}
		}
		return handle;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cast only works if the application class is KuaiWanApplication. The activity is
		// registered while resumed and removed again in onPause.
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.addActivity(this);
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.removeActivity(this);
	}

}
