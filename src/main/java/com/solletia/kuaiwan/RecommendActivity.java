/*
 * Shows the recommended-games screen: a paged game list whose header is an endlessly looping,
 * auto-advancing gallery of special picks. It asks a KuaiWanAdapter for list pages and for the
 * special list, and the answers come back to mHandler as messages: 1 for a list page, 2 for the
 * special list, 4098 for a network error. The flagLoadOver counter keeps the centre loading view
 * up until both first loads have arrived. Scrolling to the list's end requests the next page, and
 * the error views let the user retry whichever requests are still needed.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.ui.adapter.GameListAdapter;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.ui.view.RecommendView;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

/**
 * 推荐游戏
 */
public class RecommendActivity extends Activity {
	/** DEBUG */
	private static final String TAG = "RecommendActivity";
	/** activity 控件 */
	private KwFlingGallery mGallery = null;
	private RecommendView mRecommendView = null;
	private RelativeLayout mLayout = null;
	private ListView mListView = null;
	private View mLoadingCenterView = null;
	private NetErrorCenterView mNetErrorCenterView;

	private GameListAdapter listAdapter = null;
	private GalleryAdapter galleryAdapter = null;
	private KuaiWanAdapter adapter = null;
	/**
	 * A page shorter than PAGE_SIZE marks the end of the list; pageNum is the next page to request
	 * and only advances after a full page.
	 */
	private final int PAGE_SIZE = 15;
	private int pageNum = 1;
	/**
	 * Adds 1 when the first list page arrives and 2 when the special list arrives, so it reaches 3
	 * once both have arrived, in either order: list first gives 0 to 1 to 3, specials first gives
	 * 0 to 2 to 3.
	 */
	private int flagLoadOver = 0;
	private View footerView = null;
	private View netErrorFooterView = null;
	/**
	 * isOver stops paging after a short page, isLoading blocks duplicate page requests while one
	 * is pending, isError blocks paging until a retry, and specialLoaded records that the gallery
	 * data has arrived.
	 */
	boolean isOver = false;
	boolean isLoading = false;
	boolean isError = false;
	boolean specialLoaded = false;

	private static final int MSG_GALLERY_AUTO_NEXT = 10001;

	private static final int MSG_LOADOVER = 43981;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 1 brings a list page and what 2 brings the special list, each as an ArrayList
			// of Asset in obj; 4098 reports a network failure.
			switch (msg.what) {
			case MSG_LOADOVER:
				// Swaps the spinner for the gallery only when both the list bit (1) and the
				// special bit (2) are set.
				if (flagLoadOver == 3) {
					mLoadingCenterView.setVisibility(View.GONE);
					mGallery.setVisibility(View.VISIBLE);
				}

				break;
			case 1:
				LogUtil.i(TAG, "callback!!!");
				@SuppressWarnings("unchecked")
				ArrayList<Asset> data = (ArrayList<Asset>) msg.obj;
				listAdapter.addData(data);
				isLoading = false;
				Log.e(TAG, "RecommendActivity data size " + data.size());
				// An even value means the list bit is not set yet, so only the first page counts
				// towards flagLoadOver.
				if (flagLoadOver % 2 == 0) {
					flagLoadOver += 1;
					sendEmptyMessage(MSG_LOADOVER);
				}
				// With 15 items pageNum moves from 1 to 2 for the next request; with 7 items
				// paging stops and the loading footer is removed.
				if (data.size() < PAGE_SIZE) {
					isOver = true;
					mListView.removeFooterView(footerView);
				} else {
					pageNum += 1;
				}
				break;
			case 2:
				@SuppressWarnings("unchecked")
				ArrayList<Asset> dataList = (ArrayList<Asset>) msg.obj;
				// 没有专题游戏时不显示画廊，画廊留着占位数据
				if (dataList.isEmpty()) {
					// Drops the gallery header's contents; the adapter keeps its placeholder list,
					// so it still has items to index.
					mLayout.removeAllViews();
				} else {
					galleryAdapter.setData(dataList);
				}
				specialLoaded = true;
				// Adds the special bit only while it is unset (0 or 1), so a repeated special load
				// cannot push the counter past 3.
				if (flagLoadOver == 0 || flagLoadOver == 1) {
					flagLoadOver += 2;
					sendEmptyMessage(MSG_LOADOVER);
				}
				// Resets the indicator and title to the first special item after new data arrives.
				mRecommendView.setSelectedPos(0);
				final Asset asset = galleryAdapter.getItem(0);
				mRecommendView.setTitle(asset.appName);
				break;
			case 4098:
				// When arg1 is 1, the loading footer is replaced with the retry footer and paging
				// is paused.
				if (msg.arg1 == 1) {
					setNetErrorFooterView();
					isError = true;
				}
				// The full-screen error view is shown when nothing is on screen yet: no list rows,
				// or no gallery data.
				if (listAdapter.getCount() == 0 || !specialLoaded) {
					setNetErrorCenterView();
				}
				break;
			case MSG_GALLERY_AUTO_NEXT:
				mGallery.next();
				// Re-posts itself so the gallery advances every 2 seconds until stopChangeGallery
				// removes the pending message.
				mHandler.sendEmptyMessageDelayed(MSG_GALLERY_AUTO_NEXT, 2 * 1000);
				break;
			default:
				break;
			}
		}
	};

	// 画廊触发事件
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mRecommendView.setSelectedPos(position);
			final Asset asset = galleryAdapter.getItem(position);
			mRecommendView.setTitle(asset.appName);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AbsListView.OnScrollListener lister = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动到最后
			if (!isOver && !isError && view.getLastVisiblePosition() == view.getCount() - 1
					&& !isLoading) {
				Log.d(TAG, "[onScroll] onScroll...");
				// nextPage (Paging to Display)
				adapter.getRecommendList(pageNum, PAGE_SIZE);
				// getCount includes the header and footer, so this fires when the footer row is
				// visible; setting isLoading stops the next scroll event from requesting the same
				// page.
				isLoading = true;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recommend_activity);

		Config.currentContext = this;

		initUi();

		adapter = new KuaiWanAdapter(mHandler);
		// listAdapter is only created in initUi, so initUi must run before this; the handler
		// passed in is where every result arrives.
		listAdapter.setKuaiWanAdapter(adapter);

		// gain data
		adapter.getRecommendList(pageNum, PAGE_SIZE);
		adapter.getSpecialRecommendList();
	}

	private void initUi() {
		mLoadingCenterView = findViewById(R.id.loading_center);
		mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);
		footerView = getListViewFooter();
		NetErrorFooterViewMaker netErrorMaker = new NetErrorFooterViewMaker(this);
		// Retrying puts back the loading footer and asks again for the same pageNum, which did not
		// advance on the failure; the special list is only refetched if it never arrived.
		netErrorMaker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {
			@Override
			public void onRetry() {
				// 刷新
				mListView.removeFooterView(netErrorFooterView);
				mListView.addFooterView(footerView);
				isError = false;
				adapter.getRecommendList(pageNum, PAGE_SIZE);
				if (!specialLoaded) {
					adapter.getSpecialRecommendList();
				}
			}
		});
		netErrorFooterView = netErrorMaker.getView();
		// 下拉listview
		mListView = (ListView) findViewById(R.id.recommend_listview);
		// 特别推荐Gallery
		setDefaultGallery();
		// ListView头部
		final ViewGroup.LayoutParams P = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The header and footer are added before setAdapter, which older Android ListView versions
		// require.
		mListView.addHeaderView(mLayout);
		setListViewFooter(mListView);
		mListView.setOnScrollListener(lister);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the gallery header, so rows map to position - 1; with 15 items
				// rows are 1 to 15, and position 16, the footer, is rejected by the first test.
				if (position <= listAdapter.getCount() && position != 0) {
					final Asset asset = (Asset) listAdapter.getItem(position - 1);
					startDetailActivity(asset, 112);
				}
			}
		});

		listAdapter = new GameListAdapter(this);
		mListView.setAdapter(listAdapter);
	}

	/**
	 * 默认的画廊Gallery
	 */
	private void setDefaultGallery() {
		galleryAdapter = new GalleryAdapter(this);
		mLayout = (RelativeLayout) View.inflate(this, R.layout.gallery_special_recommend, null);
		mRecommendView = (RecommendView) mLayout
				.findViewById(R.id.gallery_special_recommend_recommendview);
		mGallery = (KwFlingGallery) mLayout.findViewById(R.id.gallery_special);
		mGallery.setAdapter(galleryAdapter);
		// The adapter reports Integer.MAX_VALUE items, so starting near the middle lets the user
		// fling both ways; with the 10 placeholders 6000 % 10 is 0, the first item.
		mGallery.setSelection(6000);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the adapter position set in getView; getItem reduces it modulo the
				// list size.
				int pos = (Integer) view.getTag();
				Asset asset = galleryAdapter.getItem(pos);
				startDetailActivity(asset, 113);
			}
		});
		mGallery.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A finger down pauses auto-advance, and any other touch action restarts the
				// 2-second timer.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					stopChangeGallery();
				} else {
					startChangeGallery();
				}
				// Returning false leaves the event to the gallery, so flinging and clicks still
				// work.
				return false;
			}
		});
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selection is read again 250 ms later rather than taken from the callback,
				// then reduced modulo the data size for the indicator and title.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						int pos = mGallery.getSelectedItemPosition();
						pos = galleryAdapter.getPostion(pos);
						mRecommendView.setSelectedPos(pos);
						final Asset asset = galleryAdapter.getItem(pos);
						mRecommendView.setTitle(asset.appName);
					}
				}, 250);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mGallery.setFlingListener(new KwFlingGallery.FlingListener() {

			@Override
			public void onSelectedPostion(final int position) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						int pos = mGallery.getSelectedItemPosition();
						pos = galleryAdapter.getPostion(pos);
						mRecommendView.setSelectedPos(pos);
						final Asset asset = galleryAdapter.getItem(pos);
						mRecommendView.setTitle(asset.appName);

					}
				}, 250);
			}

			@Override
			public void onFling() {
			}
		});
		// Stays hidden until MSG_LOADOVER sees both loads done.
		mGallery.setVisibility(View.GONE);
	}

	/**
	 * Removing first keeps only one auto-advance message pending, so repeated calls do not speed
	 * up the rotation.
	 */
	private void startChangeGallery() {
		mHandler.removeMessages(MSG_GALLERY_AUTO_NEXT);
		mHandler.sendEmptyMessageDelayed(MSG_GALLERY_AUTO_NEXT, 2 * 1000);
	}

	private void stopChangeGallery() {
		mHandler.removeMessages(MSG_GALLERY_AUTO_NEXT);
	}

	private void setListViewFooter(ListView listView) {
		listView.addFooterView(footerView);
	}

	private View getListViewFooter() {
		return View.inflate(this, R.layout.listview_loading, null);
	}

	/**
	 * The refresh listener refetches both lists from the current pageNum and hides the gallery
	 * until MSG_LOADOVER shows it again.
	 */
	private void setNetErrorCenterView() {

		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);

		mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				mLoadingCenterView.setVisibility(View.VISIBLE);
				mNetErrorCenterView.setVisibility(View.GONE);
				mGallery.setVisibility(View.GONE);
				adapter.getRecommendList(pageNum, PAGE_SIZE);
				adapter.getSpecialRecommendList();
				isError = false;
			}
		});
	}

	private void setNetErrorFooterView() {

		if (footerView != null) {
			mListView.removeFooterView(footerView);
		}

		// Removing before adding keeps the retry footer from being attached twice on repeated
		// errors.
		mListView.removeFooterView(netErrorFooterView);
		mListView.addFooterView(netErrorFooterView);

	}

	/**
	 * Starts the detail activity.
	 * 
	 * @param asset
	 */
	private void startDetailActivity(Asset asset, int flag) {
		// Packs a from_flag (112 from a list row, 113 from the gallery) and the Serializable asset
		// under "data" for GameDetailActivity.
		Intent intent = new Intent(this, GameDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from_flag", flag);
		bundle.putSerializable("data", asset);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** 画廊的适配器 */
	private class GalleryAdapter extends BaseAdapter {
		/**
		 * Never empty while only the constructor has set it: a null list is replaced by 10 empty
		 * Assets, so the modulo in getItem and getView has a nonzero size.
		 */
		private ArrayList<Asset> dataList = null;

		public GalleryAdapter(Context context, ArrayList<Asset> dataList) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.dataList = dataList;
			if (dataList == null) {
				this.dataList = new ArrayList<Asset>();
				for (int i = 0; i < 10; i++) {
					Asset asset = new Asset();
					this.dataList.add(asset);
				}
			}
		}

		public GalleryAdapter(Context contenxt) {
			this(contenxt, null);
		}

		public void setData(ArrayList<Asset> dataList) {
			this.dataList = dataList;
			// Reads element 0, so the list passed in must be non-empty; the handler only calls
			// this with a non-empty list.
			mRecommendView.setTitle(dataList.get(0).appName);
			notifyDataSetChanged();
		}

		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			// A huge count makes the gallery appear endless; every lookup folds the position back
			// with % dataList.size().
			return Integer.MAX_VALUE;
		}

		@Override
		public Asset getItem(int position) {
			return dataList.get(position % dataList.size());
		}

		/**
		 * Maps a gallery position to an index into the data, e.g. 6001 with 7 items gives 6001 % 7
		 * = 2.
		 */
		public int getPostion(int position) {
			return position % dataList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Asset asset = this.dataList.get(position % this.dataList.size());
			// Only a new ImageView is filled; a recycled convertView is returned as it is.
			if (convertView == null) {
				ImageView imageView = new ImageView(RecommendActivity.this);

				Gallery.LayoutParams layout = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,
						Gallery.LayoutParams.FILL_PARENT);
				imageView.setLayoutParams(layout);
				imageView.setTag(asset.bigIconUrl);
				ImageLoader imageLoader = ImageLoader.getInstance();
				Drawable drawable = imageLoader.loadImage(ImageLoader.TYPE_ICON, asset.bigIconUrl,
						new ImageLoader.ImageLoaderCallbackListener() {

							@Override
							public void loadImageCompleted(String imageUrl, Drawable drawable) {
								if (imageView != null) {
									imageView.setBackgroundDrawable(drawable);
									notifyDataSetChanged();
								}

							}
						});

				imageView.setBackgroundDrawable(drawable);

				// Overwrites the URL tag with the position that the gallery click listener reads
				// back.
				imageView.setTag(position);
				convertView = imageView;
			}

			return convertView;
		}
	}

	static class ViewHolder {

		ImageView icon;
		MarqueeTextView name;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Config.currentContext = this;
		MobclickAgent.onResume(this);
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.addActivity(this);

		// Refreshes the list rows shortly after resume by posting to the handler rather than
		// calling directly.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
			}
		}, 10);
		footerView.setVisibility(View.VISIBLE);
		LogUtil.i(getClass(), "onResume", "onResume");
		// Stopping then starting restarts the 2-second auto-advance cycle from now; onPause stops
		// it so it does not run in the background.
		stopChangeGallery();
		startChangeGallery();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.removeActivity(this);
		footerView.setVisibility(View.INVISIBLE);
		LogUtil.i(getClass(), "onPause", "onPause");
		stopChangeGallery();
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
		LogUtil.d(TAG,"onKeyDown");
		Activity activity=this.getParent();
		// When this activity is embedded in a parent, the back key is handed to the parent;
		// otherwise the default handling applies.
		if(activity!=null&&keyCode == android.view.KeyEvent.KEYCODE_BACK){
			 return activity.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
}
