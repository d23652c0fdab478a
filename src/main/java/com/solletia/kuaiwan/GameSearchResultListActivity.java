/*
 * Shows search results for a keyword taken from the launching Intent, in one ListView with a game
 * tab and a guide tab that share one adapter. The adapter's search type is 4112 while game rows
 * are shown and 4113 for guide rows. Requests go through an IUiInterface built around mHandler.
 * Replies come back as message 11 for games and 12 for guides, and as 4098 on a network error,
 * where arg1 tells which request failed. Each tab pages on its own, with its own page number,
 * in-flight flag and end flag, and scrolling to the last row fetches the next page. The loading,
 * no-data and network-error footers are each attached at most once, tracked by counters, and
 * cleared before every new state is shown.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.ui.adapter.GameSearchListViewAdapter;
import com.solletia.kuaiwan.ui.view.NetErrorFooterViewMaker;
import com.solletia.kuaiwan.ui.view.NoDataView;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class GameSearchResultListActivity extends Activity {
    private RadioGroup tabGroup;
    private RadioButton tabGame;
    private RadioButton tabGuide;
    private ListView mListView;
    
    private GameSearchListViewAdapter adapter;
    private IUiInterface uiInterface;
    private View loadingView = null;
    private View showNoData = null;
    private View netErrorView = null;
    /**
     * True from the moment a game page is requested until its reply or error is handled. Scroll
     * and tab events check it so only one game request is in flight at a time.
     */
    private boolean assetListLoading = false;
    /**
     * Set once a game reply holds fewer than pageSize items. After that, scrolling stops asking
     * for more games.
     */
    private boolean assetIsOver = false;
    private boolean guideListLoading = false;
    private boolean guideIsOver = false;
    /**
     * Both tabs share one ListView, so each tab's first visible row is saved when leaving it and
     * restored when returning to it.
     */
    private int firstGuideVisiablePosition = 0;
    private int firstGameVisiablePosition = 0;
    private String keyword;
    /**
     * skeyword and suggest are sent only with the game search, never with the guide search.
     */
    private String skeyword;
    private String suggest;
    /**
     * Pages start at 1 and advance after every handled reply, including empty ones, but not after
     * a network error.
     */
    private int currentGamePageNo = 1;
    private int currentGuidePageNo = 1;
    /**
     * A reply shorter than this marks the list as finished. For example, 7 items against 10 sets
     * the end flag, while exactly 10 lets another page be requested.
     */
    private final int pageSize = 10;
    /**
     * Each footer is added only when its counter is 0 and removed only when it is above 0, so
     * every counter stays at 0 or 1.
     */
    private int loadingViewCount = 0;
    private int noDataViewCount = 0;
    private int netErrorViewCount = 0;
    
    private View mLoadingCenterView;
    /**
     * This is a separate empty-result panel shown by showNoDataFound*, distinct from the
     * showNoData list footer.
     */
    private NoDataView mNoDataView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_gamesearch_list);

        // findViews must run before initValues, because initValues sets the adapter on mListView.
        findViews();
        initValues();

        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");
        skeyword = intent.getStringExtra("skeyword");
        suggest = intent.getStringExtra("suggest");
        // The tab is checked before the group listener is registered, so no change event fires
        // here; the first load is started directly below instead.
        tabGame.setChecked(true);

        setListeners();

        // tabGame was just checked, so the game branch is the one taken on creation.
        if (tabGame.isChecked() && !assetListLoading) {
            assetListLoading = true;
            loadSearchGameList(keyword);
        } else if (tabGuide.isChecked() && !guideListLoading) {
            guideListLoading = true;
            loadSearchGuideList(keyword);
        }
        LogUtil.i(this.getClass(), "onCreate", "keyword=" + keyword);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        KuaiWanApplication application = (KuaiWanApplication)this
                .getApplicationContext();
        application.addActivity(this);
        // This only makes the loading footer visible again after onPause hid it; it does not
        // attach it or change loadingViewCount.
        loadingView.setVisibility(View.VISIBLE);
        // Config.currentContext points at this activity while it is in the foreground.
        Config.currentContext = this;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        KuaiWanApplication application = (KuaiWanApplication)this
                .getApplicationContext();
        application.removeActivity(this);
        // Both indicators are hidden but the counters are unchanged, so an attached loading footer
        // stays in the list while invisible.
        loadingView.setVisibility(View.GONE);
        mLoadingCenterView.setVisibility(View.GONE);
    }

    private void findViews() {
        tabGroup = (RadioGroup) findViewById(R.id.radiogroup_search_result);
        tabGame = (RadioButton) findViewById(R.id.radio_game);
        tabGuide = (RadioButton) findViewById(R.id.radio_guide);
        mListView = (ListView) findViewById(R.id.listview_search_result);
        mNoDataView = (NoDataView) findViewById(R.id.no_data_found);
        mLoadingCenterView = findViewById(R.id.loading_center);
        
        mListView.setSelected(true);
        // The three footer views are inflated once and reused; the add and remove methods only
        // attach or detach them.
        loadingView = getLoadingView();
        showNoData = getNoDataView();
        netErrorView = getNetErrorView();
        
        // The first screen shows the centered spinner together with the loading footer until the
        // first reply clears them.
        mLoadingCenterView.setVisibility(View.VISIBLE);
        addLoadingView();
    }

    /**
     * 获取正在加载的视图
     */
    private View getLoadingView() {
        return View.inflate(this, R.layout.listview_loading,
                null);
    }

    /**
     * 获取无数据时的视图
     */
    private View getNoDataView() {
        return View.inflate(this, R.layout.listview_nodata,
                null);
    }

    private View getNetErrorView() {
        NetErrorFooterViewMaker netErrorLayout = new NetErrorFooterViewMaker(
                this);
        netErrorLayout
                .setOnRefreshListener(new NetErrorFooterViewMaker.OnRetryListener() {
                    @Override
                    public void onRetry() {
                        // Retry clears the footers and reruns the current tab's handler. That
                        // handler requests a page only when the adapter has no rows for the tab;
                        // otherwise it just redraws.
                        clearAllFooterView();
                        if(tabGuide.isChecked()){
                          clickGuideRadio();
                        }else{
                          clickGameRadio();
                          }
                    }
                });
        return netErrorLayout.getView();

    }

    private void initValues() {
        // KuaiWanAdapter is given mHandler, so every search result or error arrives as a message
        // to the handler below.
        uiInterface = new KuaiWanAdapter(mHandler);
        adapter = new GameSearchListViewAdapter(this, uiInterface);
        mListView.setAdapter(adapter);
    }

    /**
     * 根据关键字加载游戏列表
     * 
     * @param keyword
     */
    private void loadSearchGameList(String keyword) {
        // The keyword parameter shadows the field. The page number comes from currentGamePageNo,
        // which only the reply handler advances.
        uiInterface.getSearchGameList(currentGamePageNo, pageSize, keyword, skeyword, suggest);
    }

    /**
     * 根据关键字加载攻略列表
     * 
     * @param keyword
     */
    private void loadSearchGuideList(String keyword) {
        // Guide searches send only the page, the page size and the keyword.
        uiInterface.getSearchGuideList(currentGuidePageNo, pageSize, keyword);
    }

    /**
     * 添加正在加载视图
     */
    private void addLoadingView() {
        if (loadingViewCount == 0) {
            loadingView.setVisibility(View.VISIBLE);
            mListView.addFooterView(loadingView);
            ++loadingViewCount;
        }
    }

    protected void showNoDataFoundGuide() {
        // This fills the full panel, not the list footer, with the guide-specific message.
        mNoDataView.setIconType(NoDataView.ICON_TYPE_HANDS);
        mNoDataView.setMsg(R.string.no_data_found_guide);
        mNoDataView.setVisibility(View.VISIBLE);
    }

    protected void showNoDataFoundGame() {
        mNoDataView.setIconType(NoDataView.ICON_TYPE_HANDS);
        mNoDataView.setMsg(R.string.no_data_found_game);
        mNoDataView.setVisibility(View.VISIBLE);
    }
    
    private void hideNoDataFoundView(){
        mNoDataView.setVisibility(View.GONE);
    }

    /**
     * 删除正在加载视图
     */
    private void removeLoadingView() {
        if (loadingViewCount > 0) {
            loadingView.setVisibility(View.GONE);
            mListView.removeFooterView(loadingView);
            // Removing the loading footer also hides the centered spinner, so the first-load
            // spinner disappears with the first reply or error.
            mLoadingCenterView.setVisibility(View.GONE);
            --loadingViewCount;
        }
    }

    /**
     * 添加无数据视图
     */
    private void addNoDataView() {
        if (noDataViewCount == 0) {
            showNoData.setVisibility(View.VISIBLE);
            mListView.addFooterView(showNoData);
            ++noDataViewCount;
        }
    }

    /**
     * 删除无数据视图
     */
    private void removeNoDataView() {
        if (noDataViewCount > 0) {
            showNoData.setVisibility(View.GONE);
            mListView.removeFooterView(showNoData);
            --noDataViewCount;
        }
    }

    /**
     * 添加网络错误视图
     */
    private void addNetErrorView() {
        if (netErrorViewCount == 0) {
            netErrorView.setVisibility(View.VISIBLE);
            mListView.addFooterView(netErrorView);
            ++netErrorViewCount;
        }
    }

    /**
     * 删除网络错误视图
     */
    private void removeNetErrorView() {
        if (netErrorViewCount > 0) {
            netErrorView.setVisibility(View.GONE);
            mListView.removeFooterView(netErrorView);
            --netErrorViewCount;
        }
    }

    /**
     * 清除所有footer视图
     */
    private void clearAllFooterView() {
        // Every removal is guarded by its counter, so this does nothing for footers that are not
        // attached.
        removeLoadingView();
        removeNoDataView();
        removeNetErrorView();
    }

    private void clickGameRadio() {
        // The list still shows whatever was displayed before the switch, and its first visible row
        // is saved as the guide position.
        firstGuideVisiablePosition = mListView.getFirstVisiblePosition();
        tabGuide.setChecked(false);
        tabGame.setChecked(true);
        tabGame.setTextColor(getResources().getColor(R.color.black));
        tabGuide.setTextColor(getResources().getColor(R.color.gray));
        // After switching to the game type, getCount counts game rows. For example, the first
        // switch with no games loaded yields 0, which shows the spinner and requests page 1 unless
        // a request is already in flight.
        adapter.setSearchType(4112);
        if (adapter.getCount() == 0) {
            mLoadingCenterView.setVisibility(View.VISIBLE);
            addLoadingView();
            if (!assetListLoading) {
                assetListLoading = true;
                loadSearchGameList(keyword);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        // This restores the game position saved the last time the guide tab was opened, or 0 the
        // first time.
        mListView.setSelection(firstGameVisiablePosition);
    }

    private void clickGuideRadio() {
        // This mirrors clickGameRadio: the current first visible row is stored as the game
        // position before guide rows are shown.
        firstGameVisiablePosition = mListView.getFirstVisiblePosition();
        tabGame.setChecked(false);
        tabGuide.setChecked(true);
        tabGame.setTextColor(getResources().getColor(R.color.gray));
        tabGuide.setTextColor(getResources().getColor(R.color.black));
        // Switching to 4113 makes getCount reflect guide rows only.
        adapter.setSearchType(4113);
        if (adapter.getCount() == 0) {
            mLoadingCenterView.setVisibility(View.VISIBLE);
            addLoadingView();
            if (!guideListLoading) {
                guideListLoading = true;
                loadSearchGuideList(keyword);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
        mListView.setSelection(firstGuideVisiablePosition);
    }

    private void setListeners() {
        tabGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_game:
                                // The previous tab's empty panel and footers are cleared first so
                                // they do not appear over the other tab's rows.
                                hideNoDataFoundView();
                                clearAllFooterView();
                                clickGameRadio();
                                break;
                            case R.id.radio_guide:
                                hideNoDataFoundView();
                                clearAllFooterView();
                                clickGuideRadio();
                                break;
                            default:
                                break;
                        }
                    }
                });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The cast follows the checked tab, whose search type the adapter is set to, and
                // null items are ignored.
                if (tabGame.isChecked()) {
                    Object obj = adapter.getItem(position);
                    if (obj != null) {
                        Asset asset = ((Asset)obj);
                        startAssetDetailActivity(asset);
                    }
                } else if (tabGuide.isChecked()) {
                    Object obj = adapter.getItem(position);
                    if (obj != null) {
                        Guide guide = ((Guide)obj);
                        startGuideDetailActivity(guide);
                    }
                }
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动到最后一项时加载下一页
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    // view.getCount includes footers. For example, 10 rows plus the loading footer
                    // give 11, so the check passes when position 10 is the last visible. The end
                    // flag stops requests once a short page has arrived.
                    if (tabGame.isChecked()
                            && !assetListLoading
                            && !assetIsOver) {
                        assetListLoading = true;
                        // The footer is attached before the request so the user sees loading while
                        // waiting at the bottom.
                        addLoadingView();
                        loadSearchGameList(keyword);
                    } else if (tabGuide.isChecked()
                            && !guideListLoading
                            && !guideIsOver) {
                        guideListLoading = true;
                        addLoadingView();
                        loadSearchGuideList(keyword);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 收到游戏搜索列表
                case 11:
                    // Game reply: the loading and error footers are removed whether or not the
                    // page is empty.
                    clearAllFooterView();
                    ArrayList<Asset> assetList = (ArrayList<Asset>)msg.obj;
                    if (assetList == null || assetList.size() == 0) {
                        if (tabGame.isChecked()) {
                            // The game empty panel appears only when the game list has no rows at
                            // all, so an empty later page keeps earlier results on screen.
                            if (adapter.getCount() == 0) {
                                showNoDataFoundGame();
                            }
                        }
                    } else {
                        removeNoDataView();
                    }
                    // The adapter is switched to the game type only to append. If the guide tab is
                    // showing, it is switched back to 4113 so the displayed list stays the guide
                    // one.
                    adapter.setSearchType(4112);
                    adapter.addAssetList(assetList);
                    // For example, 10 items leave more pages possible, while 4 items or a null
                    // list end game paging.
                    if (assetList == null || assetList.size() < pageSize) {
                        assetIsOver = true;
                    }
                    if (tabGame.isChecked()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setSearchType(4113);
                    }
                    // assetListLoading marks a request in flight. It is set before each request and
                    // cleared only here, which keeps scroll events from sending duplicate
                    // requests.
                    if (assetListLoading) {
                        assetListLoading = false;
                    }
                    // The page advances even for an empty reply, so the next request asks for the
                    // following page.
                    ++currentGamePageNo;
                    break;

                // 收到攻略搜索列表
                case 12:
                    // Guide reply: same flow as the game case, with the types reversed.
                    clearAllFooterView();
                    ArrayList<Guide> guideList = (ArrayList<Guide>)msg.obj;
                    if (guideList == null || guideList.size() == 0) {
                        // Unlike the game case, this shows the guide empty panel whenever the
                        // guide tab is up and this page is empty, without checking how many guides
                        // are already listed.
                        if (tabGuide.isChecked()) {
                            showNoDataFoundGuide();
                        }
                    } else {
                        removeNoDataView();
                    }
                    adapter.setSearchType(4113);
                    adapter.addGuideList(guideList);
                    // A short or null guide page sets guideIsOver, after which scrolling no longer
                    // requests guides.
                    if (guideList == null || guideList.size() < pageSize) {
                        guideIsOver = true;
                    }
                    if (tabGuide.isChecked()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setSearchType(4112);
                    }
                    if (guideListLoading) {
                        guideListLoading = false;
                    }
                    // The guide page also advances on empty replies.
                    ++currentGuidePageNo;
                    break;
                // 网络错误
                case 4098:
                    // Only the error footer is shown. The failed request's in-flight flag is
                    // cleared so Retry asks again, and the adapter is refreshed under the current
                    // tab's type.
                    clearAllFooterView();
                    // arg1 of 11 marks a failed game request; any other value clears the guide
                    // flag.
                    if (msg.arg1 == 11) {
                        assetListLoading = false;
                    } else {
                        guideListLoading = false;
                    }
                    addNetErrorView();
                    if(tabGuide.isChecked()){
                      adapter.setSearchType(4113);
                    }else{
                      adapter.setSearchType(4112);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    private void startAssetDetailActivity(Asset asset) {
        Intent assetIntent = new Intent(this, GameDetailActivity.class);
        Bundle bd = new Bundle();
        // The game detail screen receives a from_flag of 112 and the asset under "data".
        bd.putInt("from_flag", 112);
        bd.putSerializable("data", asset);
        assetIntent.putExtras(bd);
        startActivity(assetIntent);
    }

    private void startGuideDetailActivity(Guide guide) {
        Intent guideIntent = new Intent(this, GuideDetailActivity.class);
        Bundle bd = new Bundle();
        // The guide intent carries only the guide under "data", with no from_flag.
        bd.putSerializable("data", guide);
        guideIntent.putExtras(bd);
        startActivity(guideIntent);
    }

}
