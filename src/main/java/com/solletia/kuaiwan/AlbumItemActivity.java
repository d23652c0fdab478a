/*
 * Shows the games of one album in a paged list, with the album's banner image and name in a list
 * header. onCreate reads the Album from the intent extra "item" and asks KuaiWanAdapter for the
 * first page. Results come back as messages to mHandler, which appends games, fills the header on
 * page 1 and advances pageNum. Scrolling to the last row requests the next page. The flags
 * isLoading, isOver and isError, shared between the handler, the scroll listener and the retry
 * listeners, keep requests from overlapping and stop paging after a short page or an error.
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.data.AlbumItem;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.ui.adapter.GameListAdapter;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.TranslateUtil;

public class AlbumItemActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "AlbumItemActivity";
	
	private RelativeLayout mLayout = null;
	private ListView mListView = null;
	private ImageView btn_detail_back = null;
	private TextView tv_name = null;
	private View mLoadingCenterView = null;
	private View mNetErrorCenterView = null;
	/**
	 * Its slug selects which album every page request fetches; if the extra is absent, onCreate
	 * finishes the activity before any UI is built.
	 */
	private Album album;
	
	private GameListAdapter listAdapter = null;
	private KuaiWanAdapter adapter = null;
	private static final int MSG_LOADOVER = 0xabcd;
	private final int PAGE_SIZE = 15;
	/**
	 * 1-based index of the next page to request. It only advances after a full page arrives, so
	 * every retry after a failure asks for the same page again.
	 */
	private int pageNum = 1;
	private int flagLoadOver = 0;
	private View footerView = null;
	private View netErrorFooterView = null;
	
	public AlbumItemActivity(){
	}
	
	/**
	 * isLoading blocks duplicate scroll requests while one is pending, isOver stops paging after a
	 * short page, and isError stops scroll paging until a retry listener clears it.
	 */
	boolean isOver = false, isLoading = false, isError = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_album_item_activity);
        Config.currentContext = this;
        
        if (getIntent().getSerializableExtra("item")!=null){
        	album = (Album) getIntent().getSerializableExtra("item");
        }
        if (album == null){
        	finish();
        }else{
        	initUi();
        	adapter = new KuaiWanAdapter(this.mHandler);
        	// listAdapter is created inside initUi, so initUi must run before this line.
        	listAdapter.setKuaiWanAdapter(adapter);
        	adapter.getAlbumItemList(pageNum, PAGE_SIZE, album.slug);
        	isLoading = true;
        }
	}

	private void initUi(){
		btn_detail_back = (ImageView) findViewById(R.id.btn_detail_back);
		btn_detail_back.setOnClickListener(this);
		
		tv_name = (TextView) findViewById(R.id.tv_name);
		
		mLoadingCenterView = (View) findViewById(R.id.loading_center);
		mNetErrorCenterView = (View) findViewById(R.id.net_error_center);
		
		footerView = getListViewFooter();
		
		NetErrorFooterViewMaker netErrorFooterViewMaker = new NetErrorFooterViewMaker(this);
		netErrorFooterViewMaker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {
			
			@Override
			public void onRetry() {
				
				// Swaps the error footer back to the loading footer, then re-requests the same
				// pageNum.
				mListView.removeFooterView(netErrorFooterView);
				mListView.addFooterView(footerView);
				isError = false;
				adapter.getAlbumItemList(pageNum, PAGE_SIZE, album.slug);
				
			}
		});
		
		netErrorFooterView = netErrorFooterViewMaker.getView();
		
		mListView = (ListView) findViewById(R.id.album_listview);
		
		mLayout = (RelativeLayout)View.inflate(this, R.layout.album_headview, null);
		// header image spans the screen width with a 456:147 aspect ratio
		final int[] screeSize = TranslateUtil.getScreenSize(this);
		// Integer division truncates; for example, a width of 1080 gives 1080*147/456 = 348
		// pixels.
		int height = screeSize[0]*147/456;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screeSize[0], height);
		iv_album = (ImageView)mLayout.findViewById(R.id.iv_album);
		iv_album.setLayoutParams(layoutParams);
	
		mListView.addHeaderView(mLayout);
		
		setListViewFooter(mListView);
		

		mListView.setOnScrollListener(lister);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header, so game i sits at position i+1. With 15 games, the
				// footer is at position 16, which exceeds the count and is ignored.
				if(position> listAdapter.getCount()){
					return;
				}
				if(position != 0){
					Asset asset = (Asset)listAdapter.getItem(position-1);
					startDetailActivity(asset,112);
				}
			}
		});
		
		listAdapter = new GameListAdapter(this);
		mListView.setAdapter(listAdapter);
	}
	
	private void setListViewFooter(ListView listView){
		
		listView.addFooterView(footerView);
		
	}
	private View getListViewFooter() {
		return View.inflate(this, R.layout.listview_loading, null);
	}
	ImageView iv_album;
	/**
	 * Sets the drawable returned directly when it is non-null, and also sets any drawable that is
	 * delivered later through the callback.
	 */
	void loadHeadView(String imgurl){
		final ImageLoader imageLoader = ImageLoader.getInstance();
		Drawable dr = imageLoader.loadImage(0,imgurl, new ImageLoader.ImageLoaderCallbackListener() {

			@Override
			public void loadImageCompleted(String imageUrl, Drawable drawable) {
				if(iv_album!=null){
					iv_album.setImageDrawable(drawable);
				}
			}
		});
		if(dr!=null)
		iv_album.setImageDrawable(dr);
	}
	/**
	 * Used only when the list is still empty. Refresh hides the error, shows the loading spinner
	 * again and re-requests the current page.
	 */
	private void setNetErrorCenterView() {

		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);

		((NetErrorCenterView) mNetErrorCenterView)
				.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						mLoadingCenterView.setVisibility(View.VISIBLE);
						mNetErrorCenterView.setVisibility(View.GONE);
						adapter.getAlbumItemList(pageNum, PAGE_SIZE, album.slug);
						isError = false;
					}
				});
	}

	private void setNetErrorFooterView() {
		
		// Both footers are removed before the error footer is added, so repeated failures never
		// attach it twice.
		if(footerView != null)
			mListView.removeFooterView(footerView);
		
		mListView.removeFooterView(netErrorFooterView);
		mListView.addFooterView(netErrorFooterView);
	}


	private void startDetailActivity(Asset asset,int fromFlag) {
		
		Intent intent = new Intent(this, GameDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from_flag", fromFlag);
		bundle.putSerializable("data", asset);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Message 278 carries one AlbumItem page. A null entry or a null game list is dropped
			// without any UI change.
			case 278:
				LogUtil.i(TAG, "callback!!!");
				AlbumItem entry = (AlbumItem) msg.obj;
				if(entry==null||entry.games==null){
					return;
				}
				// Only the first page fills the header image and the album name.
				if(pageNum==1)
					{
						loadHeadView(entry.img);
						tv_name.setText(entry.name);
					}
				listAdapter.addData(entry.games);

				isLoading = false;
				Log.e("RecommendActivity", "RecommendActivity data size "+entry.games.size());
				
				mLoadingCenterView.setVisibility(View.GONE);
				
				// a short page means there is nothing more to load
				if(entry.games.size() < PAGE_SIZE){
					isOver = true;
					mListView.removeFooterView(footerView);
				} else {
					// For example, a page of 15 games moves pageNum from 1 to 2, while a page of 9
					// games marks the list over and removes the loading footer.
					pageNum += 1;
				}
				break;
				
 				// Message 4098 reports a failed request, and arg1 names the request type. A failed
 				// 278 request swaps in the error footer, and an empty list also gets the
 				// full-screen error view.
 				case 4098:
 					if(msg.arg1 == 278){
 						setNetErrorFooterView();
 						isError = true;
 					}
 					if (listAdapter.getCount() == 0) {
 						setNetErrorCenterView();
 					}
 					break;
				// Hides the loading view only when flagLoadOver equals 3.
				case MSG_LOADOVER:
					if(flagLoadOver==3){
						mLoadingCenterView.setVisibility(View.GONE);
					}
			}
		}
	};

	AbsListView.OnScrollListener lister = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(isOver||isError){
				return;
			}
			// load the next page once the last row is visible
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				// Without this check, every idle scroll at the bottom would fire another request
				// for the same page.
				if (!isLoading) {
					Log.d(TAG, "[onScroll] onScroll...");
					adapter.getAlbumItemList(pageNum, PAGE_SIZE,album.slug);
					isLoading = true;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		Config.currentContext = this;
		MobclickAgent.onResume(this);
		KuaiWanApplication kuaiWanApplication = (KuaiWanApplication) getApplicationContext();
		kuaiWanApplication.addActivity(this);
		
		// Refreshes the rows shortly after resuming by posting to the same handler that receives
		// load results.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
				
			}
		}, 10);
		
		// The loading footer is visible only while the activity is resumed; onPause makes it
		// invisible again.
		footerView.setVisibility(View.VISIBLE);
		
		LogUtil.i(getClass(), "onResume", "onResume");
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication kuaiWanApplication = (KuaiWanApplication) getApplicationContext();
		kuaiWanApplication.removeActivity(this);
		
		footerView.setVisibility(View.INVISIBLE);
		
		LogUtil.i(getClass(), "onPause", "onPause");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.i(getClass(), "onStop", "onStop");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.i(getClass(), "onDestroy", "onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d(TAG, "onKeyDown");
		Activity parent =  this.getParent();
	    // When the activity is hosted inside a parent activity, the back key is handed to that
	    // parent instead of closing only this child.
	    if ((parent != null) && keyCode == KeyEvent.KEYCODE_BACK){ 
            return parent.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
	
	static class ViewHolder {
		ImageView icon;
		MarqueeTextView name;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The back image in the layout simply closes this screen.
		case R.id.btn_detail_back:
			finish();
			break;
			default:break;
		}

	}
}
