/*
 * Shows the ranking list for the Top tab. onResume asks KuaiWanAdapter, built with mHandler, for
 * the list, and replies come back as messages. Code 5 carries an ArrayList of Rank for the
 * adapter; code 4098 shows an error view. flagLoadOver records that data arrived once: it stops
 * further requests on resume and decides whether the error goes in the centre or the footer. A row
 * tap passes that Rank's id, title, icon URL and description to the parent, which must be a
 * TabGameHallActivity for the cast to hold.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Rank;
import com.solletia.kuaiwan.ui.adapter.TopAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class TopActivity extends Activity {

	private static final String TAG = "TopActivity";
 
	private ListView topListView = null;
	private TopAdapter topAdapter = null;
	private View footerView = null;
	private View netErrorFooterView = null;
	/**
	 * False until the first list has arrived. Once true, it is never reset.
	 */
	private boolean flagLoadOver = false;
	private KuaiWanAdapter adapter = null;

	private View mLoadingCenterView;
	private NetErrorCenterView mNetErrorCenterView;

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on that thread
	 * and may touch views.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				LogUtil.i(TAG, "callback!!!");
				ArrayList<Rank> tops = (ArrayList<Rank>) msg.obj;
				topAdapter.setData(tops);
				// The whole list comes in one reply, so the loading footer goes after the first
				// delivery. Removing a footer that is already gone does nothing.
				topListView.removeFooterView(footerView);
				if (!flagLoadOver) {
					flagLoadOver = true;
				}
				mLoadingCenterView.setVisibility(View.GONE);
				break;
			case 4098:
				// Nothing loaded yet.
				if (!flagLoadOver) {
					setNetErrorCenterView();
				} else {
					setNetErrorFooterView();
				}

				break;
			}
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_top_activity);
		initUi();
		adapter = new KuaiWanAdapter(mHandler);
	}

	private void initUi() {
		
		mLoadingCenterView = findViewById(R.id.loading_center);
		mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);
		
		topListView = (ListView) findViewById(R.id.top_listview);
		topListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 底部的加载/出错行不是排行
				if (position >= topAdapter.getCount()) {
					return;
				}
				// Tapping a row opens that ranking's detail in the parent group.
				Rank top = (Rank) topAdapter.getItem(position);
				((TabGameHallActivity) getParent()).showDetailActivity(top.id,
						top.title, top.iconUrl, top.description);
			}
		});

		// The footer is added before setAdapter because older ListView versions accept footers
		// only before an adapter is set.
		setListViewFooter(topListView);

		ArrayList<Rank> tops = new ArrayList<Rank>();	 
		topAdapter = new TopAdapter(this, tops);

		topListView.setAdapter(topAdapter);
	}

	private void setListViewFooter(ListView list) {
		footerView = getListViewFooter();
		list.addFooterView(footerView);
	}
	private View getListViewFooter() {
		return View.inflate(this, R.layout.listview_loading, null);
	}

	/**
	 * Used once rows are shown. It swaps the loading footer for a retry footer, and a retry swaps
	 * them back and requests the list again.
	 */
	private void setNetErrorFooterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		NetErrorFooterViewMaker netErrorFooterViewMaker = new NetErrorFooterViewMaker(
				this);
		netErrorFooterViewMaker
				.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

					@Override
					public void onRetry() {
						topListView.removeFooterView(netErrorFooterView);
						topListView.addFooterView(footerView);
						adapter.getTopList();
					}
				});
		if (footerView != null) {
			topListView.removeFooterView(footerView);
		}
		netErrorFooterView = netErrorFooterViewMaker.getView();
		topListView.addFooterView(netErrorFooterView);
	}

	/**
	 * Used before any data arrives. It hides the spinner and shows the centre error; refreshing
	 * shows the spinner again and repeats the request.
	 */
	private void setNetErrorCenterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);
		mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mLoadingCenterView.setVisibility(View.VISIBLE);
				mNetErrorCenterView.setVisibility(View.GONE);
				adapter.getTopList();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent; onPause sends the matching pause.
		MobclickAgent.onResume(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.addActivity(this);
		Config.currentContext = this;
		// The list is requested on each resume until data has arrived.
		if (!flagLoadOver) {
			adapter.getTopList();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d(TAG, "onKeyDown");
		boolean handle = false;
		Activity activity = this.getParent();
		// Back goes to the parent group, which decides whether to leave or switch screens.
		if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
			handle = activity.onKeyDown(keyCode, event);
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

}
