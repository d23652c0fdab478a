/*
 * Shows the games of one ranking, page by page, inside TabGameHallActivity. onCreate reads the
 * rank id, name, icon URL and description from the intent, fills the title and icon, and requests
 * page 1 through KuaiWanAdapter. Replies reach mHandler either as code 6, whose list of Asset is
 * appended to the GameListAdapter, or as 4098, which shows a centre or footer error. When
 * scrolling stops with the last row visible, the next page is requested; isLoading, isOver and
 * isError gate those requests, and pageNum moves on only after a full page. Back, or a tap on the
 * header layout, asks the parent group to show the ranking list again.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.ui.adapter.GameListAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class TopContentActivity extends Activity {

	private static final String TAG = "TopContentActivity";

	private ListView mListView = null;

	private TextView mTextView = null;
	private ImageView mImageView = null;
	private LinearLayout mLayout = null;
	private KuaiWanAdapter adapter = null;
	private GameListAdapter listAdapter = null;

	/**
	 * pageNum is the next page to ask for, starting at 1. Every request sends both values.
	 */
	private final int PAGE_SIZE = 10;
	private int pageNum = 1;

	private View footerView = null;
	private View netErrorFooterView = null;
	private View mLoadingCenterView;
	private NetErrorCenterView mNetErrorCenterView;

	/**
	 * isOver becomes true after a short page. isLoading is true from a scroll request until its
	 * reply. isError is true from a failure until a retry.
	 */
	boolean isOver = false;
	boolean isLoading = false;
	boolean isError = false;

	private String rankID = "";
	private String rankName = "";
	private String rankIconUrl = "";
	private String rankDesc = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_top_content_activity);
		// Runs before initUi, which reads rankIconUrl and rankName.
		getData();

		initUi();

		adapter = new KuaiWanAdapter(mHandler);
		adapter.getTopContentList("" + rankID, pageNum, PAGE_SIZE);
		listAdapter.setKuaiWanAdapter(adapter);
	}

	private void getData() {
		rankID = getIntent().getStringExtra("top_id");
		rankName = getIntent().getStringExtra("top_name");
		rankIconUrl = getIntent().getStringExtra("top_icon_url");
		rankDesc = getIntent().getStringExtra("top_desc");

		LogUtil.d(TAG, "getData", "top_id = " + rankID);
		LogUtil.d(TAG, "getData", "top_name = " + rankName);
		LogUtil.d(TAG, "getData", "top_icon_url = " + rankIconUrl);
		LogUtil.d(TAG, "getData", "top_desc = " + rankDesc);
	}

	private void initUi() {
		mListView = (ListView) findViewById(R.id.top_content_listview);
		mTextView = (TextView) findViewById(R.id.top_content_title);
		mImageView = (ImageView) findViewById(R.id.top_content_icon);
		mLayout = (LinearLayout) findViewById(R.id.top_content_layout);
		mLoadingCenterView = findViewById(R.id.loading_center);
		mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);

		mImageView.setTag(rankIconUrl);
		if (!rankIconUrl.equals("")) {
			ImageLoader loader = ImageLoader.getInstance();
			// The drawable returned now is shown at once. The callback replaces it when loading
			// completes.
			Drawable d = loader.loadImage(ImageLoader.TYPE_ICON, rankIconUrl,
					new ImageLoader.ImageLoaderCallbackListener() {

						@Override
						public void loadImageCompleted(String imageUrl,
								Drawable drawable) {
							mImageView.setImageDrawable(drawable);
						}
					});
			mImageView.setImageDrawable(d);
		} else {
			mImageView.setImageResource(R.drawable.bg_game_icon);
		}

		mTextView.setText(rankName);

		setListViewFooter(mListView);

		lister = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Checked only when the scroll state changes, not on every scroll step.
				if (!isOver && !isError) {
					// getCount includes the footer. Example: 10 games plus the loading footer give
					// 11, so the request fires once position 10, the footer, is visible.
					if (view.getLastVisiblePosition() == view.getCount() - 1
							&& !isLoading) {
						Log.d(TAG, "[onScroll] onScroll...");
						adapter.getTopContentList("" + rankID, pageNum,
								PAGE_SIZE);
						isLoading = true;
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		};

		mListView.setOnScrollListener(lister);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions at or past the adapter's count are the footer row, not a game.
				if (position < listAdapter.getCount()) {
					Asset app = (Asset) listAdapter.getItem(position);
					startDetailActivity(app);
				}
			}
		});

		listAdapter = new GameListAdapter(this);
		mListView.setAdapter(listAdapter);

		mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	private View getRankDescView(String desc) {
		TextView desc_textview = null;
		if (!desc.equals("")) {

			desc_textview = (TextView) View.inflate(this,
					R.layout.textview_rank_desc, null);
			desc_textview.setText(desc);
		}
		return desc_textview;
	}

	private void setListViewHeader(ListView listview, String desc) {
		final View headerView = getRankDescView(desc);
		if (headerView != null) {
			listview.addHeaderView(headerView);
		}
	}

	private void setListViewFooter(ListView list) {
		footerView = getListViewFooter();
		list.addFooterView(footerView);
	}

	/**
	 * The retry clears isError so scroll requests work again, then restores the loading footer and
	 * asks for the same pageNum.
	 */
	private void setNetErrorFooterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		NetErrorFooterViewMaker netErrorFooterViewMaker = new NetErrorFooterViewMaker(
				this);
		netErrorFooterViewMaker
				.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

					@Override
					public void onRetry() {
						mListView.removeFooterView(netErrorFooterView);
						mListView.addFooterView(footerView);
						isError = false;
						adapter.getTopContentList("" + rankID, pageNum,
								PAGE_SIZE);
					}
				});
		if (footerView != null) {
			mListView.removeFooterView(footerView);
		}
		netErrorFooterView = netErrorFooterViewMaker.getView();
		mListView.addFooterView(netErrorFooterView);
	}

	/**
	 * After a refresh the spinner shows again and pageNum, still the failed page, is requested
	 * once more.
	 */
	private void setNetErrorCenterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);
		mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mLoadingCenterView.setVisibility(View.VISIBLE);
				mNetErrorCenterView.setVisibility(View.GONE);
				adapter.getTopContentList("" + rankID, pageNum, PAGE_SIZE);
				isError = false;
			}
		});

	}

	private void startDetailActivity(Asset app) {
		Intent intent = new Intent(this, GameDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("from_flag", 112);
		// Asset goes in as a Serializable under "data", alongside from_flag.
		b.putSerializable("data", app);
		intent.putExtras(b);
		startActivity(intent);
	}

	private View getListViewFooter() {
		return View.inflate(this, R.layout.listview_loading, null);
	}

	private android.os.Handler mHandler = new android.os.Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				LogUtil.i(TAG, "callback!!!");
				ArrayList<Asset> apps = (ArrayList<Asset>) msg.obj;
				listAdapter.addData(apps);
				isLoading = false;
				mLoadingCenterView.setVisibility(View.GONE);

				// Example with PAGE_SIZE 10: a reply of 7 sets isOver and drops the footer,
				// leaving pageNum as it was. A reply of 10 moves pageNum from 1 to 2. If the last
				// page is exactly full, the next reply has 0 games and ends the list.
				if (apps.size() < PAGE_SIZE) {
					// 到最后一页了
					isOver = true;
					mListView.removeFooterView(footerView);
				} else
					pageNum++;
				break;
			case 4098:
				// An empty adapter means nothing is on screen yet, so the error goes in the centre
				// rather than the footer.
				if (listAdapter.getCount() == 0) {
					setNetErrorCenterView();
				} else {
					setNetErrorFooterView();
				}
				// Blocks further scroll requests until one of the retry listeners clears it.
				isError = true;
				break;
			}
		}
	};

	/**
	 * With a parent group, that group swaps this screen for the ranking list. Without one, only a
	 * log line is written.
	 */
	public void back() {
		android.app.Activity parent = this.getParent();
		if (parent == null) {
			LogUtil.e(TAG, "parent == null");
		} else {
			LogUtil.e(TAG, "parent != null");
			((TabGameHallActivity) parent).backToColumnActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.addActivity(this);
		// Redraws the rows 10 ms after resume, on the handler's main thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();

			}
		}, 10);
		// The loading footer is shown while resumed and hidden in onPause.
		footerView.setVisibility(View.VISIBLE);
		LogUtil.i(getClass(), "onResume", "onResume");
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.removeActivity(this);
		footerView.setVisibility(View.INVISIBLE);
		LogUtil.i(getClass(), "onPause", "onPause");
	}

	AbsListView.OnScrollListener lister;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d(TAG, "onKeyDown");
		boolean handle = false;
		// Back is always consumed here: back() runs and true is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			handle = true;
		} else {
			Activity activity = this.getParent();
			if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
				handle = activity.onKeyDown(keyCode, event);
			} else {
				handle = super.onKeyDown(keyCode, event);
			}
		}
		return handle;
	}

}
