/*
 * Shows albums fetched by KuaiWanAdapter, which reports back through mHandler: message 277 carries
 * the album list and message 4098 signals a network error. The list starts empty under a centre
 * loading view. Data hides that view, while an error swaps in a retry view that refetches when
 * used. Tapping a row opens AlbumItemActivity with that album, and the back key is forwarded to a
 * parent activity when this one is embedded.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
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
import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.ui.adapter.AlbumAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class AlbumActivity extends Activity {
	private static final String TAG = "SpecialActivity";
	private  ListView specialpListView = null;
		private AlbumAdapter albumAdapter = null;	
		/**
		 * Stays null until the first 277 message; row clicks read it by position.
		 */
		ArrayList<Album> data;
		private View footerView = null;
		private View netErrorFooterView = null;
		private boolean flagLoadOver = false;
		private KuaiWanAdapter adapter = null;
		private View mLoadingCenterView;
	 	private NetErrorCenterView mNetErrorCenterView;
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.layout_album_activity);
			initUi();
			// mHandler is a field initializer, so it already exists when the adapter is created
			// and the fetch starts.
			adapter = new KuaiWanAdapter(mHandler);
			adapter.getAlbumList();
			
		}
	    private void initUi() {
	    	mLoadingCenterView = findViewById(R.id.loading_center);
			mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);
	    	specialpListView = (ListView) findViewById(R.id.special_listview);
			specialpListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							Intent intent = new Intent(AlbumActivity.this,
									AlbumItemActivity.class);
							
							// The position indexes data directly, which lines up because the list
							// has no header views.
							intent.putExtra("item", data.get(position));
							startActivity(intent);
						}
					});
		
			// An empty adapter keeps the list blank while the loading view is visible.
			ArrayList<Album> albums = new ArrayList<Album>();
			
			mLoadingCenterView.setVisibility(View.VISIBLE);
			albumAdapter = new AlbumAdapter(this, albums);
			specialpListView.setAdapter(albumAdapter);
	    }
	    private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 277:
					LogUtil.i(TAG,"callback!!!");
					// The same list object is kept in data and given to albumAdapter, so row
					// clicks and the displayed rows agree.
					data = (ArrayList<Album>) msg.obj;
					albumAdapter.setData(data);
					mLoadingCenterView.setVisibility(View.GONE);
					break;
				case 4098:
					setNetErrorCenterView();
					break;
				default:
					break;
				}
			}
	    };
		
		private void setListViewFooter(ListView list) {
			footerView = getListViewFooter();
			list.addFooterView(footerView);
		}

		private View getListViewFooter() {
			return View.inflate(this, R.layout.listview_loading, null);
		}
		
		/**
		 * Swaps the loading footer for an error footer; retrying restores the loading footer and
		 * asks the adapter again.
		 */
		private void setNetErrorFooterView() {
			mLoadingCenterView.setVisibility(View.GONE);
			NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(this);
			maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {
				
				@Override
				public void onRetry() {
					specialpListView.removeFooterView(netErrorFooterView);
					specialpListView.addFooterView(footerView);
					
					adapter.getAlbumList();
					
				}
			});
			if (footerView != null) {
				specialpListView.removeFooterView(footerView);
			}
			netErrorFooterView = maker.getView();
			specialpListView.addFooterView(netErrorFooterView);
		}
		
		/**
		 * Replaces the loading view with the error view; refresh reverses that and refetches, and
		 * the reply arrives again through mHandler.
		 */
		private void setNetErrorCenterView() {
			mLoadingCenterView.setVisibility(View.GONE);
			mNetErrorCenterView.setVisibility(View.VISIBLE);
			mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					mLoadingCenterView.setVisibility(View.VISIBLE);
					mNetErrorCenterView.setVisibility(View.GONE);
					adapter.getAlbumList();
				}
			});
		}
		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
			// Pairs with removeActivity in onPause, so this activity is registered only between
			// resume and pause.
			KuaiWanApplication ctx = (KuaiWanApplication)getApplicationContext();
			ctx.addActivity(this);
			Config.currentContext = this;
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
			KuaiWanApplication ctx = (KuaiWanApplication)getApplicationContext();
			ctx.removeActivity(this);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			LogUtil.d(TAG, "onKeyDown");
			// When hosted in a parent activity, back is passed to the parent so it handles
			// navigation; other keys, and standalone use, get the default handling.
			Activity parent = getParent();
			if (parent != null && keyCode == KeyEvent.KEYCODE_BACK) {
				return parent.onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
}
