/*
 * Shows one game's detail screen with three tabs (info, comments, guides) and drives its download,
 * launch and install button. onCreate reads the Asset and from_flag extras, wires the tabs and
 * header, then binds the views and asks KuaiWanAdapter for related games and, depending on
 * from_flag, for the detail or the full record. Replies arrive on mHandler, which merges them into
 * the shared asset field and redraws. The comment and guide lists are built only when their tab is
 * first selected, and later pages are fetched by one scroll listener, guarded by per-list loading,
 * finished and error flags. DownloadService feeds the progress strip through DownloadHandler,
 * which is attached in onResume and when a download starts or resumes, and detached in onPause and
 * when a download is paused.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.Comment;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.flash.FlashRomUtils;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomUtils;
import com.solletia.kuaiwan.flash.StatisticUtils;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.adapter.CommentListAdapter;
import com.solletia.kuaiwan.ui.adapter.GameSearchListViewAdapter;
import com.solletia.kuaiwan.ui.adapter.RelativeAdapter;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.KwRatingBar;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.ui.view.PicLinearLayout;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.ui.view.gallery.MyAdapterView;
import com.solletia.kuaiwan.ui.view.gallery.MyGallery;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.AppStateUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick serves back, share, download, pause, delete, comment submit and the description
 * expand button, dispatching on the clicked view's id.
 */
public class GameDetailActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "GameDetailActivity";

	/** 默认一次获取5条，用于推荐视图对象数据加载. */
	public static final int DEFAULT_NUM = 5;

	/**M_当前选中项 游戏信息*/
	private static final int TAB_INFO = 0;

	/**M_当前选中项 游戏评论*/
	private static final int TAB_COMMENT = 1;

	/**M_当前选中项 游戏攻略*/
	private static final int TAB_GUIDE = 2;

	/**M_Tab*/
	private int currentTab = TAB_INFO;

	/**M_first load*/
	private boolean first_comment = true;

	/**
	 * Same role as first_comment, for the guide tab and initGuideUi.
	 */
	private boolean first_guide = true;

	/**
	 * A description longer than this many characters is cut to this length plus "..." and the
	 * expand button is shown; for example, a 150-character description shows its first 100
	 * characters.
	 */
	private static final int SHORT_DESC_COUNT = 100;

	/**M_TabWidget*/
	private RadioGroup tab_group = null;

	private RadioButton tab_info = null;

	private RadioButton tab_comment = null;

	private RadioButton tab_guide = null;

	/**M_body view*/
	private View view_Info = null;

	private View view_Comment = null;

	private View view_Guide = null;

	/**M_header*/
	private ImageView btn_back = null;

	private ImageView btn_share = null;

	private GameIconView mGameIconView = null;

	private MarqueeTextView name = null;

	private TextView size = null;

	private KwRatingBar ratingBar = null;

	private Button btn_download = null;

	/** NEW VIEW*/
	/**M_游戏信息*/
	private TextView tv_type = null;

	private TextView tv_language = null;

	private TextView tv_version = null;

	private TextView tv_updateTime = null;

	private TextView tv_description = null;

	private Button btn_expand = null;

	private ImageView iv_ad;

	private TextView tv_ad;

	/**M_扩展*/
	private static final int COLLAPSE = 0;

	private static final int EXPAND = 1;

	/**
	 * Toggled between COLLAPSE and EXPAND by the expand button; it starts collapsed, matching the
	 * shortDesc text that setInfoDetail puts in the view.
	 */
	private int expandFlag = COLLAPSE;

	/**
	 * Text shown while collapsed; setInfoDetail rebuilds it each time asset data is drawn.
	 */
	private String shortDesc = "";

	/** M_游戏截图*/
	private PicLinearLayout mPicLinearLayout = null;

	/** M_游戏相关推荐*/
	private MyGallery gallery_relative_recommend = null;

	private RelativeAdapter relativeAdapter = null;

	private TextView tv_gamename;

	/** 游戏评论*/
	private ListView commentListView = null;

	private Button btn_comment_submit = null;

	/** PageIndex */
	private int pageNum_comment = 1;

	/** PageSize */
	private int pageSize_comment = 10;

	/**
	 * Created only in initCommentUi, so it stays null until the comment tab has been opened once.
	 */
	private CommentListAdapter commentAdapter = null;

	private View commentFooterView = null;

	private View commentNetErrorFooterView = null;

	/** 游戏评论没有数据标识 */
	private LinearLayout mCommentEmptyLayout;

	/**
	 * isOverComment turns true after a short page and stops further paging; isLoadingComment
	 * blocks a second request while one is in flight; isErrorComment stops scroll paging after a
	 * network failure until the retry footer clears it.
	 */
	boolean isOverComment = false;

	boolean isLoadingComment = false;

	boolean isErrorComment = false;

	/**游戏攻略*/
	private LinearLayout mGuideEmptyLayout;

	/**
	 * isOverGuide and isLoadingGuide play the same roles for the guide list as their comment
	 * counterparts.
	 */
	boolean isOverGuide = false;

	boolean isLoadingGuide = false;

	boolean isErrorGuide = false;

	private ListView guideListView = null;

	/**PageIndex*/
	private int pageNum_guide = 1;

	/** PageSize */
	private int pageSize_guide = 10;

	private GameSearchListViewAdapter guideAdapter = null;

	private View guideFooterView = null;

	private View guideNetErrorFooterView = null;

	/** 下载泡泡界面 */
	private DownloadService downloadService;

	private Button btn_detail_pause;

	private Button btn_detail_delete;

	private RelativeLayout rlt_progress;

	/** 用来显示下载进度 */
	private ProgressBar pb_detail_download;

	private TextView tv_progress;

	/** 下载泡泡Handler */
	private DownloadHandler mDownloadHandler = new DownloadHandler();

	/**
	 * Download record matched to this game, set in setInfoDetail, onResume or startDownload; it is
	 * used to pause, continue or cancel, and its hash picks this game's entry out of progress
	 * messages.
	 */
	private DownloadApp downloadApp = null;

	/**
	 * Receives progress lists from DownloadService and updates the strip only for the entry whose
	 * hash equals downloadApp's hash; other entries in the list are ignored.
	 */
	public class DownloadHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4109: // 下载进度更新
					if (msg.obj != null)
					{
						List<DownloadApp> downloadAppList = (List<DownloadApp>) msg.obj;
						if (downloadAppList != null)
						{
							for (DownloadApp downloadAppItem : downloadAppList)
							{
								if (downloadApp != null && downloadApp.hash != null
										&& downloadApp.hash.equals(downloadAppItem.hash))
								{
									// Whole-number percentage. For example, 512 of 2048 bytes
									// gives (int)(100 * 512 * 1.0 / 2048) = 25. The 100L and 1.0
									// factors keep the arithmetic in long and then double, so
									// large sizes don't overflow int and the fraction isn't
									// truncated before the cast.
									int percentage = (int) (100L * downloadAppItem.currentSize * 1.0 / downloadAppItem.totalSize);
									pb_detail_download.setProgress(percentage);
									tv_progress.setText(new StringBuilder().append(percentage).append("%")
											.toString());
									// Only psp games are switched back to the start button at 100%
									// in this handler; the other classes keep the progress strip
									// here.
									if (percentage == 100 && downloadApp.game_class.equals("psp"))
									// 下载结束
									{
										btn_download.setText(getResources().getString(R.string.state_start));
										btn_download.setBackgroundResource(R.drawable.btn_detail_download);
										rlt_progress.setVisibility(View.GONE);
										btn_download.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/** 初始显示page */
	private int from_flag = -1;

	private KuaiWanAdapter adapter = null;

	private Asset asset = null;

	/** 布局顶部分割栏view */
	private View mLoadingCenterView;

	/** 游戏信息 */
	private View mGameDetailView;

	private TextView mGameDetailTextView;

	/**
	 * Receives KuaiWanAdapter replies on the main thread, keyed by msg.what. For a network
	 * failure, arg1 carries the failed request's code, 9 for comments and 10 for guides, matching
	 * the success codes below.
	 */
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4098: // 网络连接失败
					if (msg.arg1 == 9)
					{
						LogUtil.d(TAG, "handler--NET_CONNECT_FAIL===GET_COMMENT_LIST");
						setCommentNetErrorFooterView();
						// The flag is set after the footer swap, so the scroll listener stops
						// paging until the retry in setCommentNetErrorFooterView clears it.
						isErrorComment = true;
					}
					else if (msg.arg1 == 10)
					{

						LogUtil.d(TAG, "handler--NET_CONNECT_FAIL===GET_GUIDE_LIST_FOR_ONE_GAME");
						setGuideNetErrorFooterView();
					}
					break;
				case 9: // 评论列表
				{
					LogUtil.d(TAG, "handler--GET_COMMENT_LIST");
					// Hides the centred loading view that the tab switch showed on first load.
					mLoadingCenterView.setVisibility(View.GONE);
					ArrayList<Comment> comments = (ArrayList<Comment>) msg.obj;
					commentAdapter.addData(comments);
					isLoadingComment = false;
					// A page shorter than pageSize_comment means no more data; for example, 7 of
					// 10 ends paging. Exactly 10 advances pageNum_comment and waits for the next
					// scroll to the bottom. A failed request never advances the page, so a retry
					// asks for the same page again.
					if (comments.size() < pageSize_comment) //最后一页
					{
						// An empty first page shows the empty-state layout in place of the list.
						if (pageNum_comment == 1 && comments.size() == 0)
						{
							mCommentEmptyLayout.setVisibility(View.VISIBLE);
							commentListView.setVisibility(View.INVISIBLE);
						}
						commentListView.removeFooterView(commentFooterView);
						commentFooterView.setVisibility(View.GONE);
						isOverComment = true;

					}
					else
					{
						pageNum_comment++;
					}

				}
					break;
				case 10: // 攻略列表
				{
					mLoadingCenterView.setVisibility(View.GONE);
					LogUtil.d(TAG, "handler--GET_GUIDE_LIST_FOR_ONE_GAME");
					ArrayList<Guide> guides = (ArrayList<Guide>) msg.obj;
					guideAdapter.addGuideList(guides);
					isLoadingGuide = false;

					// Same end-of-list rule as for comments; an empty first page hides the guide
					// list with GONE rather than INVISIBLE.
					if (guides.size() < pageSize_guide) // 最后一页
					{
						if (pageNum_guide == 1 && guides.size() == 0)
						{
							mGuideEmptyLayout.setVisibility(View.VISIBLE);
							guideListView.setVisibility(View.GONE);
						}
						guideListView.removeFooterView(guideFooterView);
						isOverGuide = true;
					}
					else
					{
						pageNum_guide++;
					}
				}
					break;
				case 19: // 游戏详细信息
				{
					LogUtil.d(TAG, "handler--GET_GAME_DETAIL");
					// Detail reply: setAssetData merges it (for from_flag 112, only the detail
					// fields) and the info section is redrawn. Header fields drawn by setInfo are
					// left as they were.
					Asset tmpDetail = (Asset) msg.obj;
					setAssetData(tmpDetail);
					setInfoDetail();
				}
					break;
				case 20: // 游戏全部信息
				{
					LogUtil.d(TAG, "handler--GET_GAME_ALL_INFO");
					// Full-record reply: setAssetData replaces most asset fields and restyles the
					// download button, then both the header and the info section are redrawn.
					Asset tmpAllInfo = (Asset) msg.obj;
					setAssetData(tmpAllInfo);
					setInfo();
					setInfoDetail();
					
				}
					break;

				case 8: // 相关推荐
				{
					// Related-game reply, handed straight to the gallery's adapter.
					ArrayList<Asset> data = (ArrayList<Asset>) msg.obj;
					relativeAdapter.setData(data);
				}
					break;
			}
		}
	};

	/**
	 * One listener serves both lists, and currentTab decides which one is paged, so it relies on
	 * only the visible tab's list being scrolled.
	 */
	AbsListView.OnScrollListener lister = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			//评论滚动事件处理
			if (currentTab == TAB_COMMENT)
			{
				// Requests the next page only when scrolling changes state while the last row is
				// visible (getCount includes the footer) and the list is not finished, failed or
				// already loading.
				if (!isOverComment && !isErrorComment && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoadingComment)
				{ //加载更多
					Log.d(TAG, "[onScroll] comment - onScroll...");
					adapter.getCommentList(pageNum_comment, pageSize_comment, asset.appId);
					isLoadingComment = true;

				}
			}

			//攻略
			if (currentTab == TAB_GUIDE)
			{
				if (!isOverGuide && !isErrorGuide && view.getLastVisiblePosition() == view.getCount() - 1
						&& !isLoadingGuide)
				{ // 加载更多
					Log.d(TAG, "[onScroll] guide - onScroll...");
					adapter.getGuideListForGameDetail(asset.appId, pageNum_guide, pageSize_guide);
					isLoadingGuide = true;
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
		}
	};

	/**
	 * The order matters: getData must set asset and from_flag before initInfoUI reads them, and
	 * initTabs must bind tv_gamename and the progress views before setInfo and the download code
	 * use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_gamedetail_activity);
		// Config.currentContext is later used for the package manager, installs and reaching the
		// application in startDownload and onResume.
		Config.currentContext = this;

		getData();// 获取数据
		initTabs();//初始化tab
		initHeader();// 初始化头控件

		initInfoUI();

	}

	private void initInfoUI()
	{
		// findViews must run first, because loadData calls setInfo and setInfoDetail, which write
		// into the views it binds.
		findViews();
		loadData();
	}

	/**
	 * 获取控件资源
	 */
	private void findViews()
	{

		mGameIconView = (GameIconView) findViewById(R.id.detail_icon);
		name = (MarqueeTextView) findViewById(R.id.detail_name);
		size = (TextView) findViewById(R.id.detail_size);

		mLoadingCenterView = findViewById(R.id.loading_center);
		{
			tv_ad = (TextView) findViewById(R.id.tv_ad);
			iv_ad = (ImageView) findViewById(R.id.iv_ad);
		}

		mGameDetailTextView = (TextView) findViewById(R.id.detail_info_textview);
		ratingBar = (KwRatingBar) findViewById(R.id.detail_ratingBar);
		btn_download = (Button) findViewById(R.id.btn_detail_download);
		btn_download.setOnClickListener(this);

		// ----------------------------Start_下载界面按键设置-S--------------------------------------

		String[] appState = AppStateUtils.getAppStateTextByPackageName(asset);
		// appState[0] holds the numeric state as text and appState[1] the button label; parseInt
		// throws NumberFormatException if the first element isn't a number.
		int appStateFlag = Integer.parseInt(appState[0]);
		btn_download.setText(appState[1]);
		AppStateUtils.changeButtonStyle(btn_download, appStateFlag);

		// Runs after the state-based styling, so the emulator-aware style for this game class is
		// applied last.
		updateButtonStateForFlashRom();

		{//flash icon
			ImageView flashIconImageView = (ImageView) findViewById(R.id.detail_flash_icon);
			FlashRomUtils.setIcon(asset.game_class, flashIconImageView, true);
		}
		// ----------------------------End_下载界面按键设置-E--------------------------------------

		// 游戏信息
		{
			tv_type = (TextView) findViewById(R.id.type);
			tv_language = (TextView) findViewById(R.id.language);
			tv_version = (TextView) findViewById(R.id.version);
			tv_updateTime = (TextView) findViewById(R.id.update_time);
			tv_description = (TextView) findViewById(R.id.desc);
			btn_expand = (Button) findViewById(R.id.expanded);
			btn_expand.setOnClickListener(this);
		}

		mPicLinearLayout = (PicLinearLayout) findViewById(R.id.gallery_shots);
		gallery_relative_recommend = (MyGallery) findViewById(R.id.gallery_relative_recommend);
		{	
			mPicLinearLayout.setOnPicItemClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Opens the viewer only when screenshots exist; the clicked item's tag is read
					// as its Integer position.
					if (asset.app_preview_img_urls.size() != 0)
					{
						// Makes onResume reload the screenshot strip, whose animation is stopped
						// just below when the viewer opens.
						isShowItem = true;
						Intent intent = new Intent(GameDetailActivity.this, ShotImgShowActivity.class);
						intent.putStringArrayListExtra("shot_imgs", asset.app_preview_img_urls);
						intent.putExtra("position", (Integer) v.getTag());
						startActivity(intent);
						mPicLinearLayout.stopAnimation();
					}
				}
			});

			gallery_relative_recommend.setOnItemClickListener(new MyAdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(MyAdapterView<?> parent, View view, int position, long id)
				{
					// This local asset shadows the field and is the tapped related game, not the
					// one shown here.
					Asset asset = (Asset) relativeAdapter.getItem(position);
					startDetailActivity(asset);
				}
			});

			// The adapter is created after the listener is set; data arrives later through
			// mHandler's related-list case.
			relativeAdapter = new RelativeAdapter(this, DEFAULT_NUM);
			gallery_relative_recommend.setAdapter(relativeAdapter);
			gallery_relative_recommend.setSelection(0);
		}
	}

	/**
	 * Restyles the download button from the game class and whether its emulator is present. It is
	 * called after each state-based restyle (findViews, setAssetData, onResume and the download
	 * state callback).
	 */
	private void updateButtonStateForFlashRom()
	{
		if (asset != null)
		{
			boolean emulatorExists = false;
			if (asset.game_class.equals("flash"))
			{
				if (FlashUtils.isFlashEmulatorExsit(this) || FlashUtils.isFlashEmulatorFileExsit())
				{
					emulatorExists = true;
				}
			}
			else if (asset.game_class.equals("rom"))
			{
				if (RomUtils.isRomEmulatorExsit(this) || RomUtils.isRomEmulatorFileExsit())
				{
					emulatorExists = true;
				}
			}
			else if (asset.game_class.equals("psp"))
			{
				if (PspUtils.isPspEmulatorExsit(this) || PspUtils.isPspEmulatorFileExsit())
				{
					emulatorExists = true;
				}
			}
			// emulatorExists is true when the matching emulator is installed or its file is
			// present. Other game classes pass false. Does nothing while asset is null.
			AppStateUtils.changeButtonStyle(btn_download, asset.game_class, emulatorExists, asset.appId);
		}
	}

	/** M_load 异步加载数据  */
	private void loadData()
	{
		// Every reply is posted to mHandler, so the adapter must exist before any tab or scroll
		// can request data; initCommentUi, initGuideUi and the retries reuse it.
		adapter = new KuaiWanAdapter(mHandler);//初始化

		// 相关推荐界面---START--------------------------------------------
		adapter.getRelativeRecommendList(asset.appId);// 进入页面，立即加载相关推荐列表
		// With from_flag 112 the header fields have already arrived, so they are drawn at once and
		// only the detail is fetched. Values 113 to 116 fetch the full record and draw everything
		// when the reply comes. Any other value fetches neither; startDetailActivity passes 115.
		switch (from_flag)
		{
			case 112:// 进入页面后，立即加载资料信息

				setInfo();//设置界面
				adapter.getGameDetail(asset.appId);// 加载游戏详细信息
				break;
			case 113:
			case 114:
			case 115:
			case 116:
				adapter.getGameAllInfo(asset.appId);// appid
				break;
			default:
				break;
		}
		// Draws the info section from whatever asset holds now; mHandler redraws it when a reply
		// lands.
		setInfoDetail();
	}

	/**
	 * Set true once the screenshot viewer has been opened; onResume then reloads the strip.
	 */
	private boolean isShowItem = false;

	/**
	 * 获取数据.
	 */
	private void getData()
	{
		// The launching intent must carry an int "from_flag" and a serializable Asset under
		// "data"; getInt yields 0 when the flag is absent.
		Bundle extras = getIntent().getExtras();
		from_flag = extras.getInt("from_flag");
		asset = (Asset) extras.get("data");
		LogUtil.d(TAG, "getData()", "asset.id = " + asset.appId);
	}

	/** M_初始化游戏攻略 */
	private void initGuideUi()
	{
		mGuideEmptyLayout = (LinearLayout) findViewById(R.id.game_detail_guide_empty_layout); //空页面
		guideListView = (ListView) findViewById(R.id.guide_listview);

		// Starts with no data; mHandler appends each page through addGuideList.
		guideAdapter = new GameSearchListViewAdapter(this, null);
		guideAdapter.setSearchType(4113);
		// The footer is added before setAdapter, which older ListView versions require for a
		// footer to appear.
		setListViewFooter(guideListView, 1); //底部视图
		guideListView.setAdapter(guideAdapter); // 设置适配器
		guideListView.setOnScrollListener(lister);
		guideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Guide guide = (Guide) guideAdapter.getItem(position);
				if (guide != null)
				{
					startGuideDetailActivity(guide);// 跳转到游戏下单个游戏攻略
				}

			}
		});
		// The first page is requested here, and isLoadingGuide keeps the scroll listener from
		// requesting the same page until the reply arrives.
		adapter.getGuideListForGameDetail(asset.appId, pageNum_guide, pageSize_guide);// 加载数据
		isLoadingGuide = true;

	}

	private void initCommentUi()
	{
		mCommentEmptyLayout = (LinearLayout) findViewById(R.id.game_detail_comment_empty_layout);//空页面
		commentListView = (ListView) findViewById(R.id.comments_listview);
		btn_comment_submit = (Button) findViewById(R.id.btn_comment_submit);
		{

			String[] appState = AppStateUtils.getAppStateTextByPackageName(asset);
			// The parsed state is stored on asset.state.
			asset.state = Integer.parseInt(appState[0]);

			// Resets the empty-state layout so the list stays visible until a first page comes
			// back empty.
			mCommentEmptyLayout.setVisibility(View.GONE);//空页面
			commentListView.setVisibility(View.VISIBLE);
			btn_comment_submit.setOnClickListener(this);
		}

		//ListView设置
		ArrayList<Comment> comments = new ArrayList<Comment>();//数据
		// The footer is added before the adapter is set, for the same reason as in initGuideUi.
		setListViewFooter(commentListView, 0);
		commentListView.setOnScrollListener(lister);	//滚动事件监听器	

		//数据列表视图
		commentAdapter = new CommentListAdapter(this, comments);
		commentListView.setAdapter(commentAdapter);

		//加载数据 
		adapter.getCommentList(pageNum_comment, pageSize_comment, asset.appId);
		// Blocks scroll-triggered requests until mHandler receives this first page.
		isLoadingComment = true;

	}

	/**
	 * SetView: 设置游戏简介界面.
	 */
	private void setInfo()
	{
		//初始化基本信息
		name.setText(asset.appName);
		// Fills the header from asset; tv_gamename is bound in initTabs, so initTabs must already
		// have run. An empty iconUrl leaves the icon view untouched.
		size.setText(asset.size);
		ratingBar.setRating(asset.rating);
		tv_gamename.setText(asset.appName);
		//设置游戏图标
		if (!asset.iconUrl.equals(""))
		{
			// When loadImage returns null, the default icon is shown now and the callback replaces
			// it once the image arrives; a returned drawable is used at once.
			ImageLoader imageLoader = ImageLoader.getInstance();
			Drawable drawable = imageLoader.loadImage(0, asset.iconUrl,
					new ImageLoader.ImageLoaderCallbackListener() {
						@Override
						public void loadImageCompleted(String imageUrl, Drawable drawable)
						{
							mGameIconView.setIcon(drawable);
							mGameIconView.setWhiteBg();
						}
					});

			if (drawable == null)
			{
				mGameIconView.setDefault();    //设置图标为默认图标
			}
			else
			{
				mGameIconView.setIcon(drawable); //设置drawable 图片
				mGameIconView.setWhiteBg();
			}
		}
	}

	/**
	 * SetView: 设置游戏信息.
	 */
	private void setInfoDetail()
	{
		// Picks the download record. Since && binds tighter than ||, the test reads (asset != null
		// && pkgName missing or empty) || psp, so every psp game and every game without a package
		// name gets a fresh DownloadApp. Otherwise the stored record is looked up by package name,
		// and its missing or empty p2pUrl is filled from asset.
		if (null != asset)
		{
			if (asset != null && (asset.pkgName == null || asset.pkgName.equals(""))
					|| asset.game_class.equals("psp"))
			{
				downloadApp = new DownloadApp(asset);
			}
			else
			{
				KuaiWanDb db = KuaiWanDb.getInstance(this);
				// Returns null when no record is stored; onResume then tries the lookup again.
				downloadApp = db.getDownloadAppByPkgName(asset.pkgName);
				if (downloadApp != null)
				{
					if (downloadApp.p2pUrl == null || downloadApp.p2pUrl.equals(""))
					{
						downloadApp.p2pUrl = asset.p2pUrl;
					}
				}
			}

			tv_type.setText(asset.category);
			tv_version.setText(asset.versionName);

			tv_language.setText(asset.language);

			if (asset.has_ad)
			{
				iv_ad.setBackgroundResource(R.drawable.warning);
				tv_ad.setText(R.string.ad_yes);
				tv_ad.setTextColor(getResources().getColor(R.color.warning));
			}
			else
			{
				iv_ad.setBackgroundResource(R.drawable.ok);
				tv_ad.setText(R.string.ad_no);
				tv_ad.setTextColor(getResources().getColor(R.color.ok));
			}

			String updateTime = "";
			if (!asset.create_time.equals(""))
			{
				// A non-empty create_time must contain a space: otherwise indexOf returns -1 and
				// substring throws. Only the text before the first space is kept.
				updateTime = asset.create_time.substring(0, asset.create_time.indexOf(" "));
			}

			tv_updateTime.setText(updateTime);
			// Joins category, language and date with a single backslash (the literal escapes it);
			// for example, category "RPG", language "EN" and no date give "RPG\EN".
			String infoStr = asset.category;
			if (asset.language.length() > 0)
			{
				infoStr += "\\" + asset.language;
			}
			if (updateTime.length() > 0)
			{
				infoStr += "\\" + updateTime;
			}

			mGameDetailTextView.setText(infoStr);

			if (asset.description.length() > SHORT_DESC_COUNT)
			{
				shortDesc = asset.description.substring(0, SHORT_DESC_COUNT) + "...";
				btn_expand.setVisibility(View.VISIBLE);
			}
			else
			{
				shortDesc = asset.description;
				btn_expand.setVisibility(View.GONE);
			}
			tv_description.setText(shortDesc);
			// Hands the screenshot URLs to the strip; this list is also what the click listener
			// passes to the viewer.
			mPicLinearLayout.setData(asset.app_preview_img_urls);
			LogUtil.e("", "app_preview_img_urls--->" + asset.app_preview_img_urls.size());
		}
	}

	/**
	 * 跳转到游戏攻略
	 */
	private void startGuideDetailActivity(Guide guide)
	{
		// GuideDetailActivity receives the guide as "data" and flag 123.
		Intent intent = new Intent(this, GuideDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", guide);
		bundle.putInt("flag", 123);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 跳转界面
	 */
	private void startDetailActivity(Asset asset)
	{
		// Opens a new detail screen for the chosen related game with from_flag 115, so it fetches
		// the full record, and finishes this one so detail screens don't pile up.
		Intent intent = new Intent(this, GameDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from_flag", 115);
		bundle.putSerializable("data", asset);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * 初始化页面头的控件.
	 */
	private void initHeader()
	{
		// Both header buttons route to onClick, which dispatches on their ids.
		btn_back = (ImageView) findViewById(R.id.btn_detail_back);
		btn_share = (ImageView) findViewById(R.id.btn_detail_share);
		btn_back.setOnClickListener(this);
		btn_share.setOnClickListener(this);
	}

	private void initTabs()
	{
		// Also binds the download progress views used by DownloadHandler, onClick and
		// updatedownloadState, so it must run before onResume.
		mGameDetailView = findViewById(R.id.gamelist_item_layout);
		view_Info = findViewById(R.id.detail_info);
		view_Comment = findViewById(R.id.detail_comment);
		view_Guide = findViewById(R.id.detail_guide);
		tv_gamename = (TextView) findViewById(R.id.tv_gamename);

		// Only the info view starts visible, matching the initial currentTab of TAB_INFO.
		view_Comment.setVisibility(View.INVISIBLE);
		view_Guide.setVisibility(View.INVISIBLE);

		tab_group = (RadioGroup) findViewById(R.id.detail_tabgroup);
		tab_info = (RadioButton) findViewById(R.id.detail_tab_info);
		tab_comment = (RadioButton) findViewById(R.id.detail_tab_comment);
		tab_guide = (RadioButton) findViewById(R.id.detail_tab_guide);
		// -----下载进度控件------------------------
		pb_detail_download = (ProgressBar) findViewById(R.id.pb_detail_download);
		tv_progress = (TextView) findViewById(R.id.tv_progress);
		rlt_progress = (RelativeLayout) findViewById(R.id.rlt_progress);
		btn_detail_pause = (Button) findViewById(R.id.btn_detail_pause);
		btn_detail_delete = (Button) findViewById(R.id.btn_detail_delete);
		btn_detail_pause.setOnClickListener(this);
		btn_detail_delete.setOnClickListener(this);
		// The bar is determinate from 0; DownloadHandler and the resume paths set its value.
		pb_detail_download.setIndeterminate(false);
		pb_detail_download.setProgress(0);
		// -----------------------------------------

		// 设置监听器
		tab_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int id)
			{
				// Each case highlights the chosen tab, blacks out the other two and shows only
				// that tab's view; the game summary row stays visible only on the info tab.
				switch (id)
				{
					case R.id.detail_tab_info:
						currentTab = TAB_INFO;
						tab_info.setTextColor(getResources().getColor(R.color.tab_font_guide1));
						tab_comment.setTextColor(getResources().getColor(R.color.black));
						tab_guide.setTextColor(getResources().getColor(R.color.black));
						view_Info.setVisibility(View.VISIBLE);
						view_Comment.setVisibility(View.INVISIBLE);
						view_Guide.setVisibility(View.INVISIBLE);
						mGameDetailView.setVisibility(View.VISIBLE);
						break;
					case R.id.detail_tab_comment:
						currentTab = TAB_COMMENT;
						tab_info.setTextColor(getResources().getColor(R.color.black));
						tab_comment.setTextColor(getResources().getColor(R.color.tab_font_guide1));
						tab_guide.setTextColor(getResources().getColor(R.color.black));
						view_Info.setVisibility(View.INVISIBLE);
						view_Comment.setVisibility(View.VISIBLE);
						view_Guide.setVisibility(View.INVISIBLE);
						mGameDetailView.setVisibility(View.GONE);

						// The first visit builds the comment list and shows the centred loading
						// view, which mHandler hides when the first page arrives.
						if (first_comment)
						{
							initCommentUi();
							mLoadingCenterView.setVisibility(View.VISIBLE);// “正在加载中”显示
							first_comment = false;
						}

						break;
					case R.id.detail_tab_guide:
						currentTab = TAB_GUIDE;
						tab_info.setTextColor(getResources().getColor(R.color.black));
						tab_comment.setTextColor(getResources().getColor(R.color.black));
						tab_guide.setTextColor(getResources().getColor(R.color.tab_font_guide1));
						view_Info.setVisibility(View.INVISIBLE);
						view_Comment.setVisibility(View.INVISIBLE);
						view_Guide.setVisibility(View.VISIBLE);
						mGameDetailView.setVisibility(View.GONE);
						if (first_guide)
						{
							initGuideUi();
							mLoadingCenterView.setVisibility(View.VISIBLE);// “正在加载中”显示
							first_guide = false;
						}
						break;
					default:
						break;
				}
			}
		});

	}

	private void shareGame()
	{
		// Shares plain text through the system chooser: a message naming the game, with the
		// activity title as the chooser title.
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		StringBuffer strBuff = new StringBuffer("");
		strBuff.append("最近大家都在玩《");
		strBuff.append(asset.appName);
		strBuff.append("》,真的是超赞哦！可以在快玩轻松下载 ");

		strBuff.append("http://share.example/app");

		intent.putExtra(Intent.EXTRA_TEXT, strBuff.toString());
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	/**
	 * 设置Asset信息.
	 * @param tmp
	 */
	private void setAssetData(Asset tmp)
	{
		// Entry with from_flag 112 already has the header fields, so only the detail fields are
		// copied and the button is left alone; any other entry copies the full record and restyles
		// the button.
		if (from_flag == 112) // 首页进入时只补充详细信息
		{
			asset.category = tmp.category;
			asset.author = tmp.author;
			asset.app_preview_img_urls = tmp.app_preview_img_urls;
			asset.app_permissions = tmp.app_permissions;
			// The announce string is appended on a new line, and this combined text is what the
			// short and expanded description show.
			asset.description = tmp.description + "\n" + getString(R.string.announce);
			asset.language = tmp.language;
			asset.create_time = tmp.create_time;
		}
		else
		{
			asset._id = tmp._id;
			asset.appId = tmp.appId;
			asset.appName = tmp.appName;
			asset.size = tmp.size;
			asset.rating = tmp.rating;
			asset.iconUrl = tmp.iconUrl;
			asset.p2pUrl = tmp.p2pUrl;
			asset.pkgName = tmp.pkgName;
			asset.versionName = tmp.versionName;
			asset.versionCode = tmp.versionCode;
			asset.category = tmp.category;
			asset.author = tmp.author;
			asset.app_preview_img_urls = tmp.app_preview_img_urls;
			asset.app_permissions = tmp.app_permissions;
			asset.description = tmp.description + "\n" + getString(R.string.announce);
			asset.language = tmp.language;
			asset.create_time = tmp.create_time;
			asset.game_class = tmp.game_class;
			asset.has_ad = tmp.has_ad;
			asset.httpUrl = tmp.httpUrl;
			asset.zip_extract_path = tmp.zip_extract_path;
			// The button state is recomputed because pkgName, game_class and the URLs may have
			// just changed.
			String[] appState = AppStateUtils.getAppStateTextByPackageName(asset);
			int appStateFlag = Integer.parseInt(appState[0]);
			btn_download.setText(appState[1]);
			AppStateUtils.changeButtonStyle(btn_download, appStateFlag);
			updateButtonStateForFlashRom();
		}
	}

	/**
	 * 设置底部
	 * @param flag 标示（评论或攻略）
	 */
	private void setListViewFooter(ListView list, int flag)
	{
		// Flag 0 stores the new footer in commentFooterView and 1 in guideFooterView; those fields
		// are later removed at the end of the list or swapped for the error footer. Any other flag
		// adds nothing.
		if (flag == 0)
		{
			commentFooterView = getListViewFooter();
			list.addFooterView(commentFooterView);
		}
		else if (flag == 1)
		{
			guideFooterView = getListViewFooter();
			list.addFooterView(guideFooterView);
		}
	}

	private View getListViewFooter()
	{
		// Each call inflates a separate loading footer, so each list owns its own instance.
		return View.inflate(this, R.layout.listview_loading, null);
	}

	/**
	 * 加载网络失败后攻略view.
	 */
	private void setGuideNetErrorFooterView()
	{
		// Swaps the loading footer for an error footer whose retry swaps them back and requests
		// the current page again. pageNum_guide was not advanced on failure, so the same page is
		// asked for.
		NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(this);
		maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

			@Override
			public void onRetry()
			{
				guideListView.removeFooterView(guideNetErrorFooterView);
				guideListView.addFooterView(guideFooterView);
				adapter.getGuideListForGameDetail(asset.appId, pageNum_guide, pageSize_guide);
			}
		});

		// The loading footer may already have been removed by an end-of-list reply.
		if (guideFooterView != null)
		{
			guideListView.removeFooterView(guideFooterView);
		}
		guideNetErrorFooterView = maker.getView();
		guideListView.addFooterView(guideNetErrorFooterView);
	}

	/** 加载评论errorView */
	private void setCommentNetErrorFooterView()
	{
		// Same footer swap as for guides; the retry also clears isErrorComment, so scroll paging
		// can resume.
		NetErrorFooterViewMaker maker = new NetErrorFooterViewMaker(this);
		maker.setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {

			@Override
			public void onRetry()
			{
				commentListView.removeFooterView(commentNetErrorFooterView);
				commentListView.addFooterView(commentFooterView);
				isErrorComment = false;
				adapter.getCommentList(pageNum_comment, pageSize_comment, asset.appId);// 获取下一页数据
			}
		});

		if (commentFooterView != null)
		{
			commentListView.removeFooterView(commentFooterView);
		}
		commentNetErrorFooterView = maker.getView();
		commentListView.addFooterView(commentNetErrorFooterView);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.btn_detail_back:
				finish();
				break;
			/** 提交评论 */
			case R.id.btn_comment_submit:
			{
				Intent intent = new Intent(this, CommitCommentActivity.class);
				intent.putExtra("appid", asset.appId);
				// Request code 1; onActivityResult adds the returned comment only when the result
				// code is also 1.
				startActivityForResult(intent, 1);
			}
				break;
			case R.id.expanded:
				// Toggles between the full description and shortDesc, switching the button's icon
				// and label to match.
				if (expandFlag == COLLAPSE)
				{
					tv_description.setText(asset.description);
					Drawable img = getResources().getDrawable(R.drawable.ic_gameinfo_shrink);
					// Bounds are set because setCompoundDrawables draws nothing for a drawable
					// that has no bounds.
					img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
					btn_expand.setCompoundDrawables(null, null, img, null);
					btn_expand.setText(getString(R.string.collapse));
					expandFlag = EXPAND;
				}
				else if (expandFlag == EXPAND)
				{
					tv_description.setText(shortDesc);
					Drawable img = getResources().getDrawable(R.drawable.ic_gameinfo_expand);
					img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
					btn_expand.setCompoundDrawables(null, null, img, null);
					btn_expand.setText(getString(R.string.expend));
					expandFlag = COLLAPSE;
				}
				break;
			case R.id.btn_detail_download:
				// The state is read at click time. Rom and flash games always go to their
				// launcher. A psp game goes to its launcher only in the launch or install states
				// (9, 4 or 7), so a psp game in state 0 still downloads below.
				String[] appState = AppStateUtils.getAppStateTextByPackageName(asset);
				int appStateFlag = Integer.parseInt(appState[0]);
				if (asset.game_class.equals("rom"))
				{
					RomUtils.startRomLauncherActivity(this, new DownloadApp(asset));
				}
				else if (asset.game_class.equals("flash"))
				{
					FlashUtils.startFlashLauncherActivity(this, new DownloadApp(asset));
				}
				else if (asset.game_class.equals("psp")
						&& (appStateFlag == 9 || appStateFlag == 4 || appStateFlag == 7))
				{
					PspUtils.startPspLauncherActivity(this, new DownloadApp(asset));
				}
				else
				{
					if (appStateFlag == 0) // 下载
					{
						KuaiWanPrefs kuaiWanPrefs = KuaiWanPrefs.getInstance(this);
						// With the wifi-only setting on and no wifi, a three-button dialog is
						// shown instead of starting the download.
						if (kuaiWanPrefs.getBooleanValueForSetting("only_wifi_download")
								&& !KWNetUtils.wiFiIsValiable())
						{
							SystemMsgDialogThreeButton msgDialogThreeButton = new SystemMsgDialogThreeButton(
									this);
							msgDialogThreeButton.show();
						}
						else
						{
							// The button is swapped for the progress strip before startDownload,
							// so the first progress message lands on a visible bar.
							btn_download.setVisibility(View.GONE); //btn 隐藏
							rlt_progress.setVisibility(View.VISIBLE);
							startDownload(asset, btn_download);
							// The statistic post is sent only for from_flag 113; any exception
							// from building or posting it is caught and ignored, so the download
							// goes ahead.
							if (from_flag == 113)
							{
								try
								{
									// 数据统计
									/**							{
									 * 	"doc_type":"GameDownload",
									 * 		"game_id":"游戏id",
									 * 			"recommend_id":"推荐位置id"
									 * 			}
									 */
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("doc_type", "GameDownload");
									jsonObject.put("game_id", asset.appId + "");
									jsonObject.put("recommend_id", "AH_03");
									String doc_value = jsonObject.toString();
									StatisticUtils.executeHttpPost(doc_value);
								}
								catch (Exception e)
								{
								}
							}
						}
					}
					else if (appStateFlag == 9) //启动
					{
						// getLaunchIntentForPackage returns null for a package with no launcher
						// entry, in which case nothing happens.
						PackageManager packageManager = Config.currentContext.getPackageManager();
						Intent intent = packageManager.getLaunchIntentForPackage(asset.pkgName);
						if (intent != null)
						{
							Config.currentContext.startActivity(intent);
						}
					}
					else if (appStateFlag == 4
							|| appStateFlag == 7) // 安装
					{
						// The downloaded file's location is looked up by appId; nothing is
						// installed when no record exists.
						String installUrl = KuaiWanDb.getInstance(this).getFileUrlByAppId(
								asset.appId);
						if (installUrl != null)
						{
							AppInstallUtil.install(Config.currentContext, installUrl);
						}
					}

				}

				break;
			case R.id.btn_detail_pause:
			{
				// States 1 or 3 pause the download and detach the progress handler, so later
				// messages don't move the bar; state 2 continues it and reattaches the handler.
				// Other states do nothing, and neither branch runs without a service and a record.
				int state = Integer.parseInt(AppStateUtils.getAppStateTextByPackageName(asset)[0]);
				if (state == 1
						|| state == 3)
				{
					LogUtil.e(TAG, "APP_STATE_DOWNLOADING");

					if (downloadService != null && downloadApp != null)
					{
						downloadService.pauseDownload(downloadApp);
						tv_progress.setText(getResources().getString(R.string.pause_ing));
						btn_detail_pause.setBackgroundResource(R.drawable.btn_detail_download_restart);
						downloadService.setHandler(null);
					}
				}
				else if (state == 2)
				{
					LogUtil.e(TAG, "APP_STATE_DOWNLOADING");
					if (downloadService != null && downloadApp != null)
					{
						downloadService.continueDownload(downloadApp, true);// 重新下载
						tv_progress.setText(new StringBuilder().append(pb_detail_download.getProgress())
								.append("%").toString());
						btn_detail_pause.setBackgroundResource(R.drawable.btn_detail_download_pause);
						downloadService.setHandler(mDownloadHandler);
					}
				}
			}
				break;
			case R.id.btn_detail_delete:
				cancelDownload();
				break;
			case R.id.btn_detail_share: // 分享
				shareGame();
				break;
			default:
				break;
		}
	}

	/**
	 * Pauses first so the bar stays still while the confirm dialog is up. OK cancels and restores
	 * the button through updatedownloadState; Cancel continues the download and reattaches the
	 * progress handler.
	 */
	void cancelDownload()
	{
		if (downloadService != null && downloadApp != null)
		{
			downloadService.pauseDownload(downloadApp);
			tv_progress.setText(getResources().getString(R.string.pause_ing));
			downloadService.setHandler(null);
		}
		SystemMsgDialog msgDialog = new SystemMsgDialog(GameDetailActivity.this);
		msgDialog.setTitle(getString(R.string.tip));
		msgDialog.setContent(getString(R.string.download_cancle_confirm));
		msgDialog.setPositiveButton(getString(R.string.ok),
				new SystemMsgDialog.OnDialogButtonClickListener() {
					public void onClick(Dialog dialog, int whitch)
					{
						if (downloadService != null && downloadApp != null)
						{
							downloadService.cancleDownload(downloadApp);
						}
						dialog.dismiss();
						updatedownloadState();
					}
				});
		msgDialog.setNegativeButton(getString(R.string.cancel),
				new SystemMsgDialog.OnDialogButtonClickListener() {
					public void onClick(Dialog dialog, int whitch)
					{
						if (downloadService != null && downloadApp != null)
						{
							downloadService.continueDownload(downloadApp, true);
						}
						tv_progress.setText(new StringBuilder().append(pb_detail_download.getProgress())
								.append("%").toString());
						if (downloadService != null)
						{
							downloadService.setHandler(mDownloadHandler);
						}
						dialog.dismiss();
					}
				});

		msgDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1
				&& resultCode == 1)
		{
			// The returned Comment is appended and the empty-state layout hidden, since the list
			// may have been empty before.
			Comment tmp = (Comment) data.getSerializableExtra("data");
			commentAdapter.addData(tmp);

			mCommentEmptyLayout.setVisibility(View.GONE);
			commentListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same effect as the result path; requires the comment tab to have been opened, since
	 * commentAdapter is created in initCommentUi.
	 */
	public void onSubmitCommentResult(Comment comment)
	{
		commentAdapter.addData(comment);
		mCommentEmptyLayout.setVisibility(View.GONE);
		commentListView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads the screenshot strip after a return from the viewer, which stopped its
		// animation.
		if (isShowItem)
		{
			if (null != asset && null != asset.app_preview_img_urls
					&& asset.app_preview_img_urls.size() > 0)
			{
				mPicLinearLayout.setData(asset.app_preview_img_urls);
			}
		}
		// Restyles the button in case an emulator was installed while the screen was away.
		updateButtonStateForFlashRom();

		MobclickAgent.onResume(this);
		// Registers this screen with the application, whose activity count onWindowFocusChanged
		// uses.
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.addActivity(this);
		Config.currentContext = this;
		// Runs before downloadApp is resolved below, because it reads only asset and the app
		// state.
		updatedownloadState();

		// A null record left by setInfoDetail is looked up again by package name, or built fresh
		// when there is no package name.
		if (downloadApp == null)
		{
			KuaiWanDb db = KuaiWanDb.getInstance(this);
			if (asset.pkgName != null && !asset.pkgName.equals(""))
			{
				downloadApp = db.getDownloadAppByPkgName(asset.pkgName);
			}
			else
			{
				downloadApp = new DownloadApp(asset);
			}
		}

		if (downloadApp != null)
		{
			// Here p2pUrl is filled only when it is null, while setInfoDetail also fills it when
			// it is empty.
			if (downloadApp.p2pUrl == null)
			{
				downloadApp.p2pUrl = asset.p2pUrl;
			}
			LogUtil.e("aa", "downloadApp is null");
		}
		else
		{
			LogUtil.e("aa", "downloadApp is null");
		}
		// The service is fetched lazily and may still be null, so it is checked before the handler
		// is attached.
		if (downloadService == null)
		{
			KuaiWanApplication kuaiwanApp = (KuaiWanApplication) Config.currentContext
					.getApplicationContext();
			downloadService = kuaiwanApp.getDownloadService();
		}
		if (downloadService != null)
		{
			downloadService.setHandler(mDownloadHandler);
		}
	}

	/**
	 * Rom and flash games always show the start button. Other games map the app state: 0, 4 and 9
	 * show the button (a psp game in 4 or 9 shows start); 1 to 3 show the progress strip, where 2
	 * shows the paused text and restart icon and 1 the pause icon. Any other state leaves the
	 * views as they are.
	 */
	void updatedownloadState()
	{
		if (asset.game_class.equals("rom")
				|| asset.game_class.equals("flash"))
		{
			btn_download.setText(getResources().getString(R.string.state_start));
			btn_download.setBackgroundResource(R.drawable.btn_detail_download);
			rlt_progress.setVisibility(View.GONE);
			btn_download.setVisibility(View.VISIBLE);
		}
		else
		{
			String[] appState = AppStateUtils.getAppStateTextByPackageName(asset);
			int state = Integer.parseInt(appState[0]);
			switch (state)
			{
				case 0:
				case 4:
				case 9:
					if (asset.game_class.equals("psp")
							&& state != 0)
					{
						btn_download.setText(getResources().getString(R.string.state_start));
						btn_download.setBackgroundResource(R.drawable.btn_detail_download);
						rlt_progress.setVisibility(View.GONE);
						btn_download.setVisibility(View.VISIBLE);
					}
					else
					{
						rlt_progress.setVisibility(View.GONE);
						btn_download.setVisibility(View.VISIBLE);

						btn_download.setText(appState[1]);
						AppStateUtils.changeButtonStyleForDetail(btn_download, state);
					}
					break;
				case 1:
				case 2:
				case 3:
					rlt_progress.setVisibility(View.VISIBLE);
					btn_download.setVisibility(View.GONE);
					break;
			}

			if (state == 2)
			{
				tv_progress.setText(getResources().getString(R.string.pause_ing));
				btn_detail_pause.setBackgroundResource(R.drawable.btn_detail_download_restart);
			}
			else if (state == 1)
			{
				btn_detail_pause.setBackgroundResource(R.drawable.btn_detail_download_pause);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.removeActivity(this);

		// Detaches the progress handler so a screen that is no longer in front stops receiving
		// updates; onResume attaches it again.
		if (downloadService != null)
		{
			downloadService.setHandler(null);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the screenshot strip's animation; the null check covers a screen torn down before
		// findViews ran.
		if (mPicLinearLayout != null)
		{
			mPicLinearLayout.stopAnimation();
		}
	}

	/**
	 * Replaces downloadApp with a fresh record and attaches the progress handler before starting,
	 * so the first progress message is matched by its hash. The callback sets the passed button's
	 * text and style, then reapplies the emulator style.
	 */
	private void startDownload(final Asset asset, final Button btn)
	{
		KuaiWanApplication kuaiwanApp = (KuaiWanApplication) Config.currentContext
				.getApplicationContext();
		// The application must supply the service here, because it is used below without a null
		// check.
		if (downloadService == null)
		{
			downloadService = kuaiwanApp.getDownloadService();
		}
		downloadApp = new DownloadApp(asset);//开始下载
		downloadService.setHandler(mDownloadHandler);

		downloadService.startDownload(downloadApp,
				new DownloadService.AppDownloadCallBackListener() {
					@Override
					public void appStateChanged(String apkUrl, int state)
					{
						String text = AppStateUtils.getAppStateText(state);
						btn.setText(text);
						AppStateUtils.changeButtonStyle(btn, state);
						updateButtonStateForFlashRom();
					}
				}, true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// Back finishes the screen directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		// Losing focus with no registered activities shows the service notification; gaining focus
		// with at least one registered activity cancels the notification with id 3.
		if (!hasFocus && application.getActivitySize() == 0)
		{
			SystemNotifierManager.getInstance(this).showServiceNotification();
		}
		else if (hasFocus && application.getActivitySize() > 0)
		{

			SystemNotifierManager.getInstance(this).cancleNotification(3);
		}
	}
}
