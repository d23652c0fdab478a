/*
 * Shows a keyword cloud inside GameSearchActivity, paging through keywords stored in KuaiWanDb
 * twelve at a time. onCreate loads stored page 1 into the hidden cloud, then asks KuaiWanAdapter
 * for popular keywords. Reply 15 is deduplicated, topped up to 60 from stored keywords, written
 * back to the database, and page 1 is shown. Each page is read on the calling thread, shuffled on
 * a worker thread and handed to mHandler, which refills and animates the cloud. A swipe loads the
 * next page and wraps to the first; tapping a keyword starts the parent's search; a network error
 * shows a retry view.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.KeywordsFlow;
import com.solletia.kuaiwan.ui.view.NetErrorCenterView;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

public class GameSearchKeyWordActivity extends Activity implements View.OnClickListener{
	private KeywordsFlow mKeywordsFlow;
	private KuaiWanDb kuaiwanDB;
	/**
	 * 1-based page to load next; the worker in refreshKeywords advances it and wraps it to 1.
	 */
	private int currentPageNo = 1;
	private LinearLayout mProgressbarLayout;
	/**
	 * Keywords per page, used both for database paging and as the most fed into the cloud at once.
	 */
	private final int pageSize = 12;
	private ArrayList<String> keywordStringList = null;
	private final int MSG_REFRESH_KEYWORD = 0x000;
	private Random random = new Random();
	/**
	 * The two animations, one picked at random each time a page is shown.
	 */
	private int[] animTypeArray = new int[2];
	private NetErrorCenterView mNetErrorCenterView;
	private IUiInterface uiInterface;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_keyword);

		findViews();
		initValues();
		setListeners();

		kuaiwanDB = KuaiWanDb.getInstance(this);
		keywordStringList = new ArrayList<String>();
		
		uiInterface = new KuaiWanAdapter(mHandler);
		
		// Loads stored page 1 while popular keywords are fetched; the cloud stays hidden behind
		// the progress view until message 15 arrives.
		refreshKeywords(true);
		currentPageNo = 1;
		//1.获取热词列表
		uiInterface.getPopularKeyWords();
		
		LogUtil.i(this.getClass(), "onCreate", "**");
		mKeywordsFlow.setVisibility(View.GONE);
		mProgressbarLayout.setVisibility(View.VISIBLE);
	}

	private void findViews()
	{
		mKeywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsFlow);
		mProgressbarLayout = (LinearLayout) findViewById(R.id.progressLayout);
		mNetErrorCenterView = (NetErrorCenterView)findViewById(R.id.net_error_center);
	}

	/**
	 * Feeds at most pageSize entries of arr into the cloud, in array order.
	 */
	private void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr)
	{
		String keywordString = "";
		for (int i = 0; i < arr.length; i++)
		{
			keywordString += arr[i];
		}
		for (int i = 0; i < pageSize && i < arr.length; i++)
		{
			keywordsFlow.feedKeyword(arr[i]);
		}
	}

	private void initValues()
	{
		animTypeArray[0] = KeywordsFlow.ANIMATION_IN;
		animTypeArray[1] = KeywordsFlow.ANIMATION_OUT;
	}

	private void setListeners()
	{
		// A gesture that moves 30 px or more on either axis between down and up is a swipe and
		// loads the next page; smaller moves do nothing here. Example: down at (100, 200) and up
		// at (160, 205) give dx 60, so the page changes. Down, up and move return true.
		mKeywordsFlow.setOnTouchListener(new View.OnTouchListener() {
			
			int xDown = 0, yDown = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isTouched = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					xDown = (int) event.getX();
					yDown = (int) event.getY();
					isTouched = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					isTouched = true;
					int xUp = (int) event.getX();
					int yUp = (int) event.getY();
					if (Math.abs(xUp - xDown) < 30 && Math.abs(yUp - yDown) < 30) {
					} else {
						refreshKeywords(true);
					}
					xDown = 0;
					yDown = 0;
					
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					isTouched = true;
					break;
				}
				}

				return isTouched;
			}
			
		});
		mKeywordsFlow.setOnItemClickListener(this);
	}

	/**
	 * Loads page currentPageNo. Each refresh fills and shuffles a list of its own on a worker
	 * thread, and then MSG_REFRESH_KEYWORD carries it, with notifyAdapter in arg1, to the main
	 * thread. The worker advances the page from the one it loaded.
	 */
	private void refreshKeywords(boolean notifyAdapter)
	{
		// The page is read on the calling thread; only copying, page counting and shuffling run on
		// the worker.
		ArrayList<String> keywords = kuaiwanDB.getKeywords(currentPageNo, pageSize);
		final int size = keywords.size();
		keywordStringList.clear();
		if (size > 0) {
			final ArrayList<String> pageList = new ArrayList<String>();
			// Captured so the worker computes the next page from the page it actually loaded.
			final int pageNo = currentPageNo;
			new Thread() {
				public void run() {
					for (int i = 0; i < size; i++) {
						pageList.add(keywords.get(i));
					}
					
					HashSet<String> allKeywords = kuaiwanDB.getAllKeywords();
					int count = allKeywords.size();
					int countIndex;
					// countIndex is the page count rounded up. Example: 30 stored keywords give 30
					// / 12 = 2 remainder 6, so 3 pages; after loading page 3 the next is 1, and
					// after page 2 it is 3.
					if (count % pageSize == 0) {
						countIndex = count / pageSize;
					} else {
						countIndex = count / pageSize + 1;
					}
					// 将循环标记为下一页：如果已经请求到最后一页，则再从第一页开始
					if (pageNo >= countIndex) {
						currentPageNo = 1;
					} else {
						currentPageNo = pageNo + 1;
					}
					
					Collections.shuffle(pageList);
					
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_REFRESH_KEYWORD;
					msg.arg1 = notifyAdapter ? 1 : 0;
					msg.obj = pageList;
					msg.sendToTarget();
				};
			}.start();
		} else if (currentPageNo != 1) {
			currentPageNo = 1;
			refreshKeywords(true);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_KEYWORD: {
				keywordStringList = (ArrayList<String>) msg.obj;
				// arg1 of 1 replaces the cloud: it is cleared, fed the page and animated with one
				// of the two animations at random; otherwise the page is only stored.
				boolean notify = msg.arg1 == 1;
				if (notify) {
					mKeywordsFlow.rubKeywords();
					String[] temp = new String[keywordStringList.size()];
					String[] keywordArray = keywordStringList.toArray(temp);
					feedKeywordsFlow(mKeywordsFlow, keywordArray);
					mKeywordsFlow.go2Show(animTypeArray[random.nextInt(animTypeArray.length)]);
				}
				break;
			}
			// popular keywords loaded
			case 15: {
				//3.成功回调
				ArrayList<String> keywords = (ArrayList<String>) msg.obj;
				// Duplicates in the reply are dropped through the set. Under 60 distinct words,
				// stored keywords are added until the set holds 60 or they run out; for example,
				// 45 server words grow to at most 60. The stored keywords are then cleared and the
				// merged list saved.
				if(keywords != null && keywords.size() > 0){
					HashSet<String> keywordSet = new HashSet<String>();
					for(String kw : keywords){
						keywordSet.add(kw);
					}
					keywords.clear();
					
					if(keywordSet.size() < 60){
						// 热词不足 60 个时，从本地已存的热词中补充
						HashSet<String> storedKeywords = kuaiwanDB.getAllKeywords();
						for(String keyword : storedKeywords){
							if(keywordSet.size() < 60){
								keywordSet.add(keyword);
							} else {
								storedKeywords.clear();
								break;
							}
						}
					} 
					
					for(String keyword : keywordSet){
						keywords.add(keyword);
					}
					
					kuaiwanDB.clearKeywords();
					kuaiwanDB.saveKeywords(keywords);
					
					LogUtil.i(this.getClass(), "handleMessage", "keywords="+keywords.size());
					
					keywords.clear();
				}
				// Runs even for a null or empty reply, which leaves the database unchanged and
				// shows its page 1.
				mProgressbarLayout.setVisibility(View.GONE);
				
				mKeywordsFlow.setVisibility(View.VISIBLE);
				currentPageNo = 1;
				refreshKeywords(true);
				
				break;
			}
			// network error
			case 4098:
			{
				setNetErrorCenterView();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reports the session to MobclickAgent and registers with the application while visible;
		// onPause reverses both.
		MobclickAgent.onResume(this);
		
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.addActivity(this);
		
		Config.currentContext = this;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.removeActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns false without calling super, so this child neither consumes the key nor
		// finishes on it.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view)
	{
		// Only TextView clicks are handled. A click highlights the view; if its text is non-empty
		// and the parent is GameSearchActivity, mNeedSuggest is cleared before the box is set, so
		// no suggestion request follows, and then the result tab opens.
		if (view instanceof TextView)
		{
			TextView tv = (TextView) view;
			String keyword = tv.getText().toString();
			tv.setBackgroundColor(getResources().getColor(com.solletia.kuaiwan.R.color.blue));
			if (keyword != null && !keyword.equals(""))
			{
				Activity parentActivity = getParent();
				if (parentActivity instanceof GameSearchActivity)
				{
					GameSearchActivity gameSearchActivity = (GameSearchActivity) parentActivity;
					gameSearchActivity.mNeedSuggest = false;
					gameSearchActivity.getInputKeyWordView().setText(keyword);
					gameSearchActivity.showActivity(GameSearchActivity.TAB_GAME_SEARCH_RESULT, keyword);
				}
			}
		}
	}
	
	/**
	 * Hides the spinner and shows the error view. Its retry restores the spinner and requests
	 * popular keywords again; the reply or the error comes back through mHandler.
	 */
	private void setNetErrorCenterView() {
		mProgressbarLayout.setVisibility(View.GONE);
		mNetErrorCenterView.setVisibility(View.VISIBLE);
		mNetErrorCenterView.setOnRefreshListener(new NetErrorCenterView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mProgressbarLayout.setVisibility(View.VISIBLE);
				mNetErrorCenterView.setVisibility(View.GONE);
				uiInterface.getPopularKeyWords();
			}
		});
	}
}
