/*
 * Shows either the recharge or the expense record list, chosen by an intent extra, and manages
 * three footer views under the list: loading, no data and network error. Scrolling to the last row
 * starts another load if none is running and the data is not exhausted. A handler message swaps
 * the footers for the error view, and that view's retry action puts the loading footer back.
 * Per-footer counters keep each footer attached at most once.
 */
package com.solletia.kuaiwan.personalcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.adapter.RecoderAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;

public class PersonalRecoderActivity extends PersonalBaseActivity {

	// 数据对象
	private KuaiWanAdapter adapter;
	// 标识查看充值记录或消费记录
	private boolean mIsExpense = false;

	/**
	 * Adapter bound to the ListView in initParam; it supplies the record rows.
	 */
	private RecoderAdapter mPersonalRecoderAdapter;

	// 控件对象
	private ListView mListView;

	private View loadingView = null;
	private View noDataView = null;
	private View netErrorView = null;

	/**
	 * Each counter stays at 0 or 1, so a footer is added only when detached and removed only when
	 * attached.
	 */
	private int loadingViewCount = 0;
	private int noDataViewCount = 0;
	private int netErrorViewCount = 0;

	// 数据是否加载完成
	private boolean dataIsOver = false;
	/**
	 * Set true when scrolling starts a load, so further scroll events cannot start a second one.
	 */
	private boolean dataLoading = false;
	/**
	 * Built when the activity is constructed on the main thread, so its messages run where footer
	 * views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4098:
				// 网络错误
				clearAllFooterView();
				addNetErrorView();
				break;
			default:
				break;
			}
		}
	};

	AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// getCount includes footers, so with 20 rows plus the loading footer the count is 21
			// and this fires once position 20 is visible.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (!dataLoading && !dataIsOver) {
					dataLoading = true;
					addLoadingView();
					loadData();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_recoder_activity);
		initView();
		// initParam sets the adapter and listener on mListView, which initView creates, so this
		// order is required. It also puts the loading footer before setAdapter, which older
		// Android versions need.
		initParam();
	}

	@Override
	protected void initView() {
		super.initView();
		mListView = (ListView) findViewById(R.id.recommend_listview);
		loadingView = getLoadingView();
		noDataView = getNoDataView();
		netErrorView = getNetErrorView();
		addLoadingView();
	}

	private void initParam() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// With no extras or no such key, the flag stays false and the recharge title is shown.
			mIsExpense = bundle.getBoolean("isexpense");
		}
		if (mIsExpense) {
			setPersonalHeaderTitle(R.string.personal_info_expense_record);
		} else {
			setPersonalHeaderTitle(R.string.personal_info_recharge_record);
		}
		adapter = new KuaiWanAdapter(mHandler);
		mPersonalRecoderAdapter = new RecoderAdapter(this);
		mListView.setAdapter(mPersonalRecoderAdapter);
		mListView.setOnScrollListener(mOnScrollListener);
	}

	private void loadData() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the loading view visible whether or not it is currently attached as a footer.
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		loadingView.setVisibility(View.GONE);
	}

	private View getLoadingView() {
		return View.inflate(this, R.layout.listview_loading, null);
	}

	private View getNoDataView() {
		return View.inflate(this, R.layout.listview_nodata, null);
	}

	private void addLoadingView() {
		if (loadingViewCount == 0) {
			loadingView.setVisibility(View.VISIBLE);
			mListView.addFooterView(loadingView);
			loadingViewCount++;
		}
	}

	private void removeLoadingView() {
		if (loadingViewCount > 0) {
			loadingView.setVisibility(View.GONE);
			mListView.removeFooterView(loadingView);
			loadingViewCount--;
		}
	}

	private void addNoDataView() {
		if (noDataViewCount == 0) {
			noDataView.setVisibility(View.VISIBLE);
			mListView.addFooterView(noDataView);
			noDataViewCount++;
		}
	}

	private void removeNoDataView() {
		if (noDataViewCount > 0) {
			noDataView.setVisibility(View.GONE);
			mListView.removeFooterView(noDataView);
			noDataViewCount--;
		}
	}

	private void addNetErrorView() {
		if (netErrorViewCount == 0) {
			netErrorView.setVisibility(View.VISIBLE);
			mListView.addFooterView(netErrorView);
			netErrorViewCount++;
		}
	}

	private void removeNetErrorView() {
		if (netErrorViewCount > 0) {
			netErrorView.setVisibility(View.GONE);
			mListView.removeFooterView(netErrorView);
			netErrorViewCount--;
		}
	}

	private View getNetErrorView() {
		NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(this);
		maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

			@Override
			public void onRetry() {
				// Error and no-data footers are removed before the loading footer is added, so
				// only one status footer shows.
				clearAllFooterView();
				addLoadingView();
				loadData();
			}
		});
		return maker.getView();
	}

	/**
	 * Each remove does nothing when its footer is detached, so this can be called from any footer
	 * state.
	 */
	private void clearAllFooterView() {
		removeLoadingView();
		removeNoDataView();
		removeNetErrorView();
	}
}
