/*
 * Shows a paged list of game guides, fetched through KuaiWanAdapter 15 at a time, and opens a
 * guide's detail screen on tap. onCreate asks for page 1. Each reply on mHandler appends the page
 * and advances pageNum. Once the row count reaches the total reported with the first page, the
 * loading footer is removed. Scrolling to the last row requests the next page unless a load is in
 * flight, all rows are loaded, or an error is pending. A network error shows a centred error view
 * when the list is empty, otherwise an error footer, and each of them retries the same page.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.Vector;

public class GameGuideActivity extends Activity{
	private static final String TAG="GameGuideActivity";
	private ArrayList<Guide> guideList=null;
	private ListView mListView=null;
	private GuideAdapter mGuideAdapter = null;
	private KuaiWanAdapter adapter=null;
	private NetErrorCenterView mNetErrorCenterView;
	
	private View mLoadingCenterView=null;
	
	/**
	 * Set by the first reply, success or error; the error branch uses it to hide the centre
	 * loading view just once.
	 */
	private boolean flagLoadOver = false;
	
	private final int PAGE_SIZE=15;//每页加载攻略数
	
	/**
	 * The next page to request, starting at 1. It advances only on a successful reply, so a retry
	 * after an error asks for the same page.
	 */
	private int pageNum=1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guide_activity);
		Config.currentContext = GameGuideActivity.this;
		initUi();
		adapter=new KuaiWanAdapter(mHandler);
		
		
		adapter.getGuideList(pageNum,PAGE_SIZE);
		// Marks the first request as in flight, so scrolling cannot request the same page again
		// before it answers.
		isLoading=true;
		
		
	}
	private void initUi(){
		mLoadingCenterView = (View) findViewById(R.id.loading_center);
		mNetErrorCenterView = (NetErrorCenterView) findViewById(R.id.net_error_center);
		mListView = (ListView) findViewById(R.id.guide_listview);
		guideList = new ArrayList<Guide>();
		
		// The footer is added before setAdapter, so the list wraps the adapter and counts the
		// footer as one extra row.
		setListViewFooter(mListView);
		mListView.setOnScrollListener(lister);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				// Positions at or past the data count belong to the footer and are ignored.
				if (position < mGuideAdapter.getCount()) {
					Guide mGuide = (Guide) mGuideAdapter.getItem(position);
					startDetailActivity(mGuide);
				}
			}
		});
		mGuideAdapter=new GuideAdapter();
		mListView.setAdapter(mGuideAdapter);
	
		
	}
	private void setListViewFooter(ListView list) {
		footerView = getListViewFooter();
		list.addFooterView(footerView);
	}
	private View footerView = null;
	/**
	 * Replaces the loading footer with an error footer. Its retry puts the loading footer back,
	 * clears isError and asks again for pageNum.
	 */
	private void setNetErrorFooterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		NetErrorFooterViewMaker mNetErrorFooterViewMaker = new NetErrorFooterViewMaker(
				this);
		mNetErrorFooterViewMaker
				.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

					@Override
					public void onRetry() {
						mListView.removeFooterView(netErrorFooterView);
						mListView.addFooterView(footerView);
						isError = false;
						adapter.getGuideList(pageNum,PAGE_SIZE);
					}
				});
		if (footerView != null) {
			mListView.removeFooterView(footerView);
		}
		netErrorFooterView = mNetErrorFooterViewMaker.getView();
		mListView.addFooterView(netErrorFooterView);
		
	}
	
	/**
	 * Used when the list has no data; the refresh restores the centre loading view and requests
	 * the current page.
	 */
	private void setNetErrorCenterView() {
		mLoadingCenterView.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);

		mNetErrorCenterView
				.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						mLoadingCenterView.setVisibility(View.VISIBLE);
						mNetErrorCenterView.setVisibility(View.GONE);
						
						adapter.getGuideList(pageNum,PAGE_SIZE);
						isError = false;
					}
				});

	}
	
	private void startDetailActivity(Guide mGuide){
		Intent intent=new Intent(this,GuideDetailActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("data",mGuide);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	private View getListViewFooter() {
		return View.inflate(this, R.layout.listview_loading, null);
	}
	boolean isOver=false;//是否已经加载所有数据
	
	private View netErrorFooterView = null;
	boolean isLoading=false;//是否正在加在数据
	boolean isError=false;//是否请求出错
	/**
	 * Taken from the first successful reply only, and compared with the row count after each page.
	 */
	int totalNum=0;//最多显示的攻略总数
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			
			
			case 7:
				LogUtil.i(TAG,"callback!!!");
				// The reply is a Vector holding the page's Guide list at index 0 and the total
				// count as an Integer at index 1.
				Vector datas=(Vector) msg.obj;
				mGuideAdapter.addData((ArrayList<Guide>) datas.get(0));
				
				if(totalNum==0){
					totalNum=(Integer) datas.get(1);
				}
				isLoading=false;
				pageNum++;
				// With a total of 32 and pages of 15, the counts run 15, 30 and 32. Only the third
				// equals the total, so loading stops there.
				if(mGuideAdapter.getCount()==totalNum){
					isOver=true;
					//加载完所有数据,则隐藏footview
					mListView.removeFooterView(footerView);
				}
				if (!flagLoadOver) {
					flagLoadOver = true;
				}
				mLoadingCenterView.setVisibility(View.GONE);
				
				
				
				
				break;
			case 4098:
				if (!flagLoadOver) {
					flagLoadOver = true;
					mLoadingCenterView.setVisibility(View.GONE);
				}

				// 只剩加载footer时说明列表为空
				if (mListView.getAdapter().getCount() == 1) {
					setNetErrorCenterView();
				} else {
					setNetErrorFooterView();
				}
				// isError stops the scroll listener from requesting more pages until a retry or
				// refresh clears it.
				isError = true;
				break;
			}
			
		}
	};
	AbsListView.OnScrollListener lister=new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if(isOver||isError){
				return;
			}
			// getCount includes the footer, so this fires once the footer row is the last visible
			// one. For example, 15 guides plus the footer give a count of 16 and a last index of
			// 15.
			if(view.getLastVisiblePosition()==view.getCount()-1&&!isLoading){
				Log.d(TAG, "[onScroll] onScroll...");
				adapter.getGuideList(pageNum, PAGE_SIZE);
				isLoading=true;
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			
		}
	};
	
	class GuideAdapter extends BaseAdapter{
		/**
		 * Appends the page to the activity's guideList, which this adapter reads directly, then
		 * refreshes the list.
		 */
		public void addData(ArrayList<Guide> list){
			
			for(Guide g:list){
				guideList.add(g);
			}
		
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return guideList.size();
		}

		@Override
		public Object getItem(int position) {
			return guideList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		private int[] bg_items = { R.drawable.bg_listview_item_selected,
				R.drawable.bg_listview_item_norm };

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(GameGuideActivity.this,
						R.layout.listitem_guide_main, null);
				holder = new ViewHolder();
				holder.layout = (LinearLayout) convertView.findViewById(R.id.guidelist_item_layout);
				holder.icon = (GameIconView) convertView.findViewById(R.id.icon);
				holder.readTimes = (TextView) convertView.findViewById(R.id.readtimes);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.title = (MarqueeTextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Even rows use listitem_2 and odd rows listitem_1. The same choice is repeated below
			// on the row view itself, with a matching icon background.
			if (position % 2 == 0) {
				holder.layout.setBackgroundResource(R.drawable.listitem_2);
			} else {
				holder.layout.setBackgroundResource(R.drawable.listitem_1);
			}
			
			final Guide tmp = guideList.get(position);
			// The icon view is tagged with its URL so the async callback can find it. If the row
			// has been recycled for another guide, the lookup returns null and the late image is
			// dropped.
			holder.icon.setTag(tmp.icon_url);
			
			final View view = convertView;
			Drawable icon=   ImageLoader.getInstance().loadImage(0, tmp.icon_url,
					new ImageLoader.ImageLoaderCallbackListener() {

						@Override
						public void loadImageCompleted(String imageUrl,
								Drawable icon) {

							GameIconView imageView = (GameIconView) view
									.findViewWithTag(imageUrl);

							if (imageView != null)
								imageView.setIcon(icon);
						}

					});
			
			holder.icon.setIcon(icon);
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.listitem_2);
				holder.icon.setBlueBg();
			} else {
				convertView.setBackgroundResource(R.drawable.listitem_1);
				holder.icon.setWhiteBg();
			}
			// A null result from loadImage shows the default icon until the callback supplies the
			// image.
			if(icon==null){
				holder.icon.setDefault();
			}
			
			holder.readTimes.setText(tmp.readTimes+"");
			
			String time=tmp.createTime;
			// The 'T' and 'Z' of an ISO-style timestamp become spaces, separating date from time
			// and leaving a trailing space.
			time=time.replace("T", " ");
			time=time.replace("Z", " ");
			holder.time.setText(time);
			holder.title.setText(tmp.title);
			return convertView;
		}
		
	}
	
	
	private final class ViewHolder {
		LinearLayout layout;
		GameIconView icon;
		TextView readTimes;
		TextView time;
		MarqueeTextView title;
		
	}
	
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.d(TAG, "onKeyDown");
		// When this activity is hosted inside a parent activity, the back key is passed to the
		// parent instead of being handled here.
		Activity parent = getParent();
		if (null != parent) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				return parent.onKeyDown(keyCode, event);// 交给父Activity处理
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.addActivity(this);
		// Forces a re-layout of the list each time the activity returns to the foreground.
		mListView.requestLayout();
		Config.currentContext = GameGuideActivity.this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		// Paired with addActivity in onResume.
		app.removeActivity(this);
	}

}
