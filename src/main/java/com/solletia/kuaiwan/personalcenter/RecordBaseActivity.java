/*
 * Base for paged lists of ChargeExpenseModel records. Subclasses supply loadData for a page
 * number, and the adapter's replies feed the list through mHandler. A page shorter than PAGE_SIZE
 * marks the end and removes the loading footer, while a full page advances pageNum, and scrolling
 * to the bottom requests the next page. The flags isLoading, isOver and isError gate the scroll
 * listener: no new request starts while one is pending, after the end, or after a network failure
 * until the user retries from the center or footer error view.
 */
package com.solletia.kuaiwan.personalcenter;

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
import com.solletia.kuaiwan.personalcenter.adapter.RecoderAdapter;
import com.solletia.kuaiwan.personalcenter.model.ChargeExpenseModel;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public abstract class RecordBaseActivity extends PersonalBaseActivity {
    private static final String TAG = "LatestActivity";

    private ListView mListView = null;
    protected KuaiWanAdapter adapter = null;
    private RecoderAdapter listAdapter = null;

    private View mLoadingCenterView = null;
    private NetErrorCenterView mNetErrorCenterView;
    
    /**
     * A reply with fewer items than this ends paging. For example, 15 items make the next request
     * page 2, while 7 items set isOver.
     */
    protected final int PAGE_SIZE = 15;
    /**
     * Next page to request, starting at 1. Only a full page advances it, so a retry after an error
     * asks for the same page again.
     */
    private int pageNum = 1; // 分页用
    private boolean flagLoadOver = false; // 加载标志

    private View footerView = null;
    private View netErrorFooterView = null;

    /**
     * isLoading is set after each loadData call and cleared only when a page arrives. It stays
     * true through an error and its retry, so scrolling can't start a second request.
     */
    boolean isOver = false;
    boolean isLoading = false;
    boolean isError = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Both codes carry a page of ChargeExpenseModel items and are handled the same way.
            case 8212:
            case 8213:
                LogUtil.i(TAG, "callback!!!");
                @SuppressWarnings("unchecked")
                ArrayList<ChargeExpenseModel> data = ((ArrayList<ChargeExpenseModel>)msg.obj);
                listAdapter.addData(data);
                isLoading = false;
                mLoadingCenterView.setVisibility(View.GONE);
                // An empty reply also ends paging, since 0 is below PAGE_SIZE.
                if (data.size() < PAGE_SIZE) {
                    isOver = true;
                    mListView.removeFooterView(footerView);
                } else {
                    pageNum++;
                    if (!flagLoadOver) {
                        flagLoadOver = true;
                    }
                }
                break;
            case 4098: // 网络
                // With no rows yet the whole-screen error view is used; with rows already shown
                // only the footer is swapped, so the rows stay visible.
                if (listAdapter.getCount() == 0) { // empty data
                    setNetErrorCenterView();
                } else { // data size > 0
                    setNetErrorFooterView();
                }
                isError = true;
            	break;
            }
        }
    };

    AbsListView.OnScrollListener lister = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!isOver && !isError) { 
                // getCount includes the footer view, so this fires when the footer row is the last
                // visible one. It is checked only when the scroll state changes, not on every
                // scroll step.
                if (view.getLastVisiblePosition() == view.getCount() - 1
                        && !isLoading) {
                    Log.d(TAG, "[onScroll] onScroll...");
                    loadData(pageNum);
                    isLoading = true;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_personal_recoder_activity);
	    initView();
        Config.currentContext = this;
        initUi();
        adapter = new KuaiWanAdapter(mHandler);
		loadData(pageNum);
		// Set right away so that a scroll before the first reply does not request page 1 a second
		// time.
		isLoading = true;
        listAdapter.setKuaiWanAdapter(adapter);
    }

    public abstract void loadData(int pageNum);
    
	private void initUi() {
	    mLoadingCenterView = findViewById(R.id.loading_center);
	    mListView = (ListView) findViewById(R.id.recommend_listview);
	    mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);
	    // The footer is added before setAdapter, which ListView requires on older Android
	    // versions.
	    setListViewFooter(mListView);
	    mListView.setOnScrollListener(lister);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	if(position < listAdapter.getCount()){
	        	}
	        }
	    });
	    // initUi runs before onCreate sends the first request, so listAdapter exists before any
	    // reply reaches mHandler.
	    listAdapter = new RecoderAdapter(this);
	    mListView.setAdapter(listAdapter);
	}

    private void setListViewFooter(ListView list) {
        footerView = getListViewFooter();
        list.addFooterView(footerView);
    }

    private void setNetErrorFooterView() {
        mLoadingCenterView.setVisibility(View.GONE);
        NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(this);
        maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {
            @Override
            public void onRetry() {
                // Swaps the error footer back for the loading footer before requesting the same
                // pageNum again.
                mListView.removeFooterView(netErrorFooterView);
                mListView.addFooterView(footerView);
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

    private void setNetErrorCenterView() {
        mLoadingCenterView.setVisibility(View.GONE);
        mNetErrorCenterView.setVisibility(View.VISIBLE);
        mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Retrying from the empty state brings back the center loading view and requests
                // the same page again.
                mLoadingCenterView.setVisibility(View.VISIBLE);
                mNetErrorCenterView.setVisibility(View.GONE);
                loadData(pageNum);
                isError = false;
            }
        });
    }

    private void startDetailActivity(Asset data) {
        Intent intent = new Intent(this, GameDetailActivity.class);
        Bundle bu = new Bundle();
        bu.putInt("from_flag", 112);
        bu.putSerializable("data", data);
        intent.putExtras(bu);
        startActivity(intent);
    }

    private View getListViewFooter() {
        return View.inflate(this, R.layout.listview_loading, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtil.d(TAG, "onKeyDown");
        Activity group = getParent();
        // When this screen is hosted inside a parent activity, Back goes to the parent's handling.
        if (group != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return group.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        application.addActivity(this);

        // Posted through mHandler so the list refresh runs 10 ms after onResume returns.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	listAdapter.notifyDataSetChanged();
            }
        }, 10);
        // Shown while resumed and hidden in onPause; this still runs after the footer has been
        // removed from the list at the end of paging.
        footerView.setVisibility(View.VISIBLE);
        LogUtil.i(getClass(), "onResume", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        application.removeActivity(this);
        footerView.setVisibility(View.INVISIBLE);
        LogUtil.i(getClass(), "onPause", "onPause");
    }
}
