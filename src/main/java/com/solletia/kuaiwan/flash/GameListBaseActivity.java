/*
 * Shows a paged game list whose pages a subclass requests in loadData through adapter, with the
 * results arriving as messages on mHandler. The handler appends each page to listAdapter, advances
 * pageNum after a full page and marks the list over after a short one. The scroll listener asks
 * for the next page when the last row is reached, unless isOver, isError or isLoading blocks it. A
 * failure shows a full-screen error view when the list is empty, or a retry footer otherwise; both
 * retries reload the current pageNum. Tapping a row opens GameDetailActivity with that row's
 * Asset.
 */
package com.solletia.kuaiwan.flash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.GameDetailActivity;
import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.ui.adapter.GameListAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public abstract class GameListBaseActivity extends Activity {
	private static final String TAG = "LatestActivity";
	/**
	 * A page with fewer items than this is taken as the last one: 15 items means more may follow,
	 * 9 items sets isOver.
	 */
	protected final int PAGE_SIZE = 15;

	private ListView mListView = null;
	private NetErrorCenterView mNetErrorCenterView;
	/**
	 * Starts at 1 and only advances after a full page arrives, so a retry after a failure requests
	 * the same page again.
	 */
	private int pageNum = 1;

	protected KuaiWanAdapter adapter = null;
	protected GameListAdapter listAdapter = null;
	private View mLoadingCenterView = null;
	private boolean flagLoadOver = false;

	private View footerView = null; // just for listview footer
	private View netErrorFooterView = null;

	boolean isOver = false; // mark the page is over, when this is true, don't
							// load any data
	boolean isLoading = false; // mark is loading data or not, when this is
								// true, don't load any data
	boolean isError = false; // request failed

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recommend_activity);
		Config.currentContext = this;
		initUi();

		// adapter must exist before loadData runs, because subclasses send their request through
		// it; mHandler is already set as a field, so replies can land.
		adapter = new KuaiWanAdapter(mHandler);
		loadData(pageNum);
		// Set only after the request starts, so the scroll listener cannot request the same first
		// page a second time.
		isLoading = true;
		listAdapter.setKuaiWanAdapter(adapter);
	}

	private void initUi() {
		mLoadingCenterView = findViewById(R.id.loading_center);
		mListView = (ListView) findViewById(R.id.recommend_listview);
		mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);

		// The footer is added before setAdapter below, which older ListView versions require.
		setListViewFooter(mListView);

		mListView.setOnScrollListener(lister);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The loading footer is a row past the adapter's count, so this check ignores taps
				// on it.
				if (position < listAdapter.getCount()) {
					Asset asset = (Asset) listAdapter.getItem(position);
					startDetailActivity(asset);
				}
			}
		});

		listAdapter = new GameListAdapter(this);
		mListView.setAdapter(listAdapter);

	}

	private void setListViewFooter(ListView list) {
		footerView = getListViewFooter();
		list.addFooterView(footerView);
	}

	/**
	 * Replaces the loading footer with a retry footer. Its retry swaps the loading footer back and
	 * reloads pageNum.
	 */
	private void setNetErrorFooterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(
				GameListBaseActivity.this);
		maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

			@Override
			public void onRetry() {
				mListView.removeFooterView(netErrorFooterView);
				mListView.addFooterView(footerView);

				// Cleared so that scrolling can trigger loads again once this retry is under way.
				isError = false;
				loadData(pageNum);
			}
		});

		if (footerView != null) {
			mListView.removeFooterView(footerView);
		}
		netErrorFooterView = maker.getView();
		mListView.addFooterView(netErrorFooterView);
	}

	/**
	 * Used only when nothing has loaded yet. Its refresh brings back the loading view and requests
	 * pageNum again.
	 */
	private void setNetErrorCenterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);

		mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mLoadingCenterView.setVisibility(View.VISIBLE);
				mNetErrorCenterView.setVisibility(View.GONE);
				loadData(pageNum);

				isError = false;
			}
		});
	}

	/**
	 * start detail activity
	 * 
	 * @param data
	 */
	private void startDetailActivity(Asset data) {
		Intent intent = new Intent(this, GameDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from_flag", 112);
		// putSerializable compiles only because Asset is Serializable. The whole object travels in
		// the extras.
		bundle.putSerializable("data", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private View getListViewFooter() {
		return View.inflate(GameListBaseActivity.this, R.layout.listview_loading, null);
	}

	private Handler mHandler = new Handler() {
		// The listed result codes all carry an ArrayList<Asset> in msg.obj; 4098 marks a failed
		// request.
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// game list page results
			case 1:
			case 3:
			case 4:
			case 6:
			case 11:
			case 259:
			case 260:
			case 279:
				LogUtil.i(TAG, "callback!!!");
				@SuppressWarnings("unchecked")
				ArrayList<Asset> data = (ArrayList<Asset>) msg.obj;
				listAdapter.addData(data);
				isLoading = false;
				mLoadingCenterView.setVisibility(View.GONE);

				if (data.size() < PAGE_SIZE) {
					isOver = true;
					// Dropping the loading footer shows the end of the list; isOver stops any
					// further scroll loads.
					mListView.removeFooterView(footerView);
				} else {
					// Example: after page 1 returns 15 items, pageNum becomes 2, and the next
					// scroll to the bottom requests page 2.
					pageNum++;
					if (!flagLoadOver) {
						flagLoadOver = true;
					}
				}
				break;
			// request failed
			case 4098:
				// An empty list has no rows to hang a footer under, so the full-screen error view
				// is used instead.
				if (listAdapter.getCount() == 0) {
					setNetErrorCenterView();
				} else {
					setNetErrorFooterView();

				}
				isError = true;
				break;
			}
		};
	};

	AbsListView.OnScrollListener lister = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!isOver && !isError) {
				// getCount includes the footer, so this fires when the last row or the footer is
				// visible. It is checked only on scroll-state changes, not on every scroll frame.
				if ((view.getLastVisiblePosition() == (view.getCount() - 1))
						&& !isLoading) {
					Log.d(TAG, "[onScroll] onScroll...");
					loadData(pageNum);
					isLoading = true;
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Must start a request for the given page through adapter so that its result reaches mHandler.
	 * It is called from onCreate, the scroll listener and both retry handlers.
	 */
	public abstract void loadData(int page);

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d(TAG, "onKeyDown");
		Activity parent = getParent();
		// When this activity is embedded in a parent activity, Back is handed to the parent to
		// handle.
		if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
			return parent.onKeyDown(keyCode, event);
		} else
			return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Analytics and the application's activity list are updated here and undone in onPause, so
		// the two calls stay paired.
		MobclickAgent.onResume(this);
		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.addActivity(this);
		// The refresh is posted on mHandler, so it runs on the main looper after onResume has
		// returned.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		}, 10);
		// The footer is visible only while the activity is resumed; onPause hides it again.
		footerView.setVisibility(View.VISIBLE);
		LogUtil.i(getClass(), "onResume", "onResume");
		Config.currentContext = this;
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.removeActivity(this);
		footerView.setVisibility(View.INVISIBLE);
		LogUtil.i(getClass(), "onPause", "onPause");
	}
}
