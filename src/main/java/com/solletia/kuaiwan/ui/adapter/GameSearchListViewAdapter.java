/*
 * Backs a search results list that shows either game assets or guides, picked by the type set
 * through setSearchType. getCount, getItem and getView all branch on that same value, so they
 * agree on which list is shown. Results are appended with addAssetList or addGuideList and dropped
 * with clearData. Game rows load icons through ImageLoader, take button text and style from
 * AppStateUtils, and send button taps either to a flash, rom or psp launcher or to a download,
 * launch or install action chosen by the app state flag. Downloads started from a row report state
 * changes through a callback that restyles the button found in that row by its p2pUrl tag.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.Guide;
import com.solletia.kuaiwan.flash.FlashRomUtils;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomUtils;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.KwRatingBar;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.AppStateUtils;
import com.solletia.kuaiwan.utils.Nutils;

import java.util.ArrayList;

/**
 * gamesearch and guidsearch using
 *
 */
public class GameSearchListViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Both lists are created in the constructor and only changed in place, so they are never null;
     * searchType decides which one the list view sees.
     */
    private ArrayList<Asset> assetList = null;
    private ArrayList<Guide> guideList = null;
    private Context mContext;
    private IUiInterface uiInterface;
    /**
     * Starts at 0, so until setSearchType(4112) is called the adapter serves the guide list.
     */
    private int searchType;

    public GameSearchListViewAdapter(Context ctx, IUiInterface uiInterface) {
        mInflater = LayoutInflater.from(ctx);
        mContext = ctx;
        this.uiInterface = uiInterface;
        assetList = new ArrayList<Asset>();
        guideList = new ArrayList<Guide>();
    }

    /**
     * Appends in order, so repeated calls build up pages of results; null or empty input is
     * ignored, and the list view is not refreshed here.
     */
    public void addAssetList(ArrayList<Asset> assetList) {
        if (assetList != null && assetList.size() != 0) {
            synchronized (this.assetList) {
                for (Asset as : assetList) {
                    this.assetList.add(as);
                }

            }

        }
    }

    public void addGuideList(ArrayList<Guide> guideList) {
        if (guideList != null && guideList.size() != 0) {
            synchronized (this.guideList) {
                for (Guide gul : guideList) {
                    this.guideList.add(gul);
                }

            }

        }
    }

    /**
     * Empties both lists whatever the search type is, without refreshing the list view.
     */
    public void clearData() {
        assetList.clear();
        guideList.clear();
    }

    public void setSearchType(int type) {
        searchType = type;
    }

    @Override
    public int getCount() {
        // 4112 is the game search type, anything else is guide search
        if (searchType == 4112) {
            return assetList.size();
        } else {
            return guideList.size();
        }
    }

    /**
     * Returns null for a position past the end of the active list instead of throwing; e.g. with 3
     * assets in game mode, position 3 yields null.
     */
    @Override
    public Object getItem(int position) {
        Object object = null;
        if (searchType == 4112) {
            if (assetList.size() > position) {
                object = assetList.get(position);
            }
        } else {
            if (guideList.size() > position) {
                object = guideList.get(position);
            }
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (searchType == 4112) {
            return generateGameView(position, convertView, parent);
        } else {
            return generateGuideView(position, convertView, parent);
        }
    }

    /**
     * Caches the child views of one inflated game row so a recycled row skips the findViewById
     * lookups.
     */
    private final class GameViewHolder {
        public GameIconView icon;
        public ImageView flashRomIcon;
        public TextView name;
        public TextView size;
        public KwRatingBar rating;
        public Button btn;
    }

    /**
     * if search type is game, return game view.
     *
     */
    private View generateGameView(int position, View convertView,
                                  final ViewGroup parent) {
        final GameViewHolder viewHolder;

        // The holder is stored under the layout id as a keyed tag, so a recycled guide row fails
        // the instanceof check and a fresh game row is inflated instead.
        if (convertView != null
                && convertView.getTag(R.layout.listitem_game) instanceof GameViewHolder) {
            viewHolder = (GameViewHolder) convertView
                    .getTag(R.layout.listitem_game);
        } else {
            convertView = mInflater.inflate(R.layout.listitem_game, null);

            viewHolder = new GameViewHolder();
            viewHolder.icon = (GameIconView) convertView
                    .findViewById(R.id.gamelist_item_icon);
            viewHolder.flashRomIcon = (ImageView) convertView
                    .findViewById(R.id.gamelist_flash_rom_icon);
            viewHolder.name = (TextView) convertView
                    .findViewById(R.id.gamelist_item_name);
            viewHolder.size = (TextView) convertView
                    .findViewById(R.id.gamelist_item_size);
            viewHolder.rating = (KwRatingBar) convertView
                    .findViewById(R.id.gamelist_item_ratingBar);
            viewHolder.btn = (Button) convertView
                    .findViewById(R.id.gamelist_item_btn);

            convertView.setTag(R.layout.listitem_game, viewHolder);
        }

        // Requires position below assetList.size(); the list view asks only for positions below
        // getCount, which in game mode is that size.
        final Asset asset = assetList.get(position);

		/*
         *设置游戏名 适配多少个字节的
		 */
        Nutils.handleAppName(asset.appName, viewHolder.name);
        viewHolder.size.setText(asset.size);
        viewHolder.rating.setRating(asset.rating);

        // 这里的Tag就是iconUrl，避免图片被加载到其他View上.
        viewHolder.icon.setTag(asset.iconUrl);
        // Kept final so the image and download callbacks can search this row for the icon and the
        // button by their tags.
        final View view = convertView;

        // 实际的加载图标动作开始
        ImageLoader imageLoader = ImageLoader.getInstance();
        // A null result is treated as not yet available and the default icon is shown below; the
        // callback finds the icon by its url tag, so if this row was rebound to another asset the
        // lookup misses and the late drawable is not drawn on it.
        Drawable drawable = imageLoader.loadImage(
                0, asset.iconUrl,
                new ImageLoader.ImageLoaderCallbackListener() {
                    @Override
                    public void loadImageCompleted(String iconUrl,
                                                   Drawable drawable) {
                        GameIconView imageView = (GameIconView) view
                                .findViewWithTag(iconUrl);
                        if (imageView != null) {
                            imageView.setIcon(drawable);
                        }

                    }
                });

        viewHolder.icon.setIcon(drawable);

        // Even positions use listitem_2 with a blue icon background and odd ones listitem_1 with a
        // white one; e.g. rows 0 and 2 look alike, and row 1 differs.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.listitem_2);
            viewHolder.icon.setBlueBg();
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_1);
            viewHolder.icon.setWhiteBg();
        }

        // A null drawable leaves the icon on its default image until the loader's callback
        // arrives.
        if (drawable == null) {
            viewHolder.icon.setDefault();
        }

        // 给Button设置属性
        String[] infoArray = AppStateUtils.getAppStateTextByPackageName(asset);
        // infoArray[0] must hold an integer state flag, or parseInt throws NumberFormatException;
        // infoArray[1] is the label that goes with it.
        final int appStateFlag = Integer.parseInt(infoArray[0]);
        final String btnText = infoArray[1];
        viewHolder.btn.setText(btnText);

        AppStateUtils.changeButtonStyle(viewHolder.btn, appStateFlag);

        // isInstalled stays false for any game_class other than flash, rom or psp. game_class must not
        // be null, since equals is called on it.
        boolean isInstalled = false;

        if (asset.game_class.equals("flash")) {
            isInstalled = FlashUtils.checkButtonState(mContext);
        } else if (asset.game_class.equals("rom")) {
            isInstalled = RomUtils.checkButtonState(mContext);
        } else if (asset.game_class.equals("psp")) {
            isInstalled = PspUtils.checkButtonState(mContext);
        }

        // This styling call comes after the one based on the state flag, so wherever both calls
        // touch the same setting, the game-class result is what stays.
        AppStateUtils.changeButtonStyle(viewHolder.btn, asset.game_class, isInstalled,
                asset.appId);

        // 设置Flash和Rom游戏列表图标
        FlashRomUtils.setIcon(asset.game_class, viewHolder.flashRomIcon, true);

        // The p2pUrl tag is what startDownload's callback uses to find this button again.
        viewHolder.btn.setTag(asset.p2pUrl);
        final GameViewHolder holder = viewHolder;
        // The listener captures asset and appStateFlag as they were at bind time; a download
        // callback changes the button's text but not this flag, so taps follow the state from the
        // last bind.
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果是rom卡带类
                if (asset.game_class.equals("rom")) {
                    RomUtils.startRomLauncherActivity(mContext, new DownloadApp(asset));

                } else if (asset.game_class.equals("flash")) {
                    FlashUtils.startFlashLauncherActivity(mContext, new DownloadApp(asset));
                } else if (asset.game_class.equals("psp")) {
                    PspUtils.startPspLauncherActivity(mContext, new DownloadApp(asset));
                } else {
                    // state 0: start a download
                    if (appStateFlag == 0) {
                        boolean onlyWifiDownload = KuaiWanPrefs.getInstance(
                                mContext).getBooleanValueForSetting(
                                "only_wifi_download");
                        // With the Wi-Fi-only setting on and no valid Wi-Fi, a dialog is shown
                        // instead of a download; it is built on the hosting Activity's parent, so
                        // mContext must be an Activity.
                        if (onlyWifiDownload && !KWNetUtils.wiFiIsValiable()) {
                            Activity temp = (Activity) mContext;
                            SystemMsgDialogThreeButton msgDialog = new SystemMsgDialogThreeButton(
                                    temp.getParent());
                            msgDialog.show();
                        } else {
                            startDownload(asset, view, holder.btn);
                        }
                    } else if (appStateFlag == 9) {
                        // state 9: launch the installed app
                        PackageManager pm = Config.currentContext.getPackageManager();
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, and then the tap does nothing.
                        Intent intent = pm.getLaunchIntentForPackage(asset.pkgName);
                        if (intent != null) {
                            Config.currentContext.startActivity(intent);
                        }
                    } else if (appStateFlag == 4
                            || appStateFlag == 7) {
                        // states 4 and 7: install the downloaded file
                        KuaiWanDb db = KuaiWanDb.getInstance(mContext);
                        // The downloaded file's location is looked up by appId; if the database
                        // has none, nothing is installed.
                        String fileUrl = db.getFileUrlByAppId(asset.appId);
                        if (fileUrl != null) {
                            AppInstallUtil.install(Config.currentContext,
                                    fileUrl);
                        }
                    }
                }

            }
        });

        return convertView;
    }

    /**
     * Caches the three text views of one guide row for reuse.
     */
    private final class GuideViewHolder {
        public TextView title;
        public TextView readTimes;
        public TextView publishDate;
    }

    /**
     * the guide view
     *
     */
    private View generateGuideView(int position, View convertView,
                                   ViewGroup parent) {
        GuideViewHolder guideViewHolder;

        // Keyed by the guide layout id so a recycled game row is not reused as a guide row.
        if (convertView != null
                && convertView.getTag(R.layout.listitem_guide_gamesearch) instanceof GuideViewHolder) {
            guideViewHolder = (GuideViewHolder) convertView
                    .getTag(R.layout.listitem_guide_gamesearch);
        } else {
            convertView = mInflater.inflate(R.layout.listitem_guide_gamesearch,
                    null);
            guideViewHolder = new GuideViewHolder();
            guideViewHolder.title = (TextView) convertView
                    .findViewById(R.id.guide_title);
            guideViewHolder.readTimes = (TextView) convertView
                    .findViewById(R.id.guide_readtimes);
            guideViewHolder.publishDate = (TextView) convertView
                    .findViewById(R.id.guide_date);
            convertView.setTag(R.layout.listitem_guide_gamesearch,
                    guideViewHolder);
        }

        Guide guide = guideList.get(position);
        guideViewHolder.title.setText(guide.title);
        // The read_times string is followed directly by guide.readTimes, with no separator added
        // here.
        guideViewHolder.readTimes.setText(mContext.getString(R.string.read_times) + guide.readTimes);
        guideViewHolder.publishDate.setText(guide.createTime);

        // Same even/odd alternation as game rows, without the icon background.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.listitem_2);
        } else {
            convertView.setBackgroundResource(R.drawable.listitem_1);
        }

        return convertView;
    }

    /**
     * start downlad
     *
     */
    private void startDownload(final Asset asset, final View view, Button btn) {
        KuaiWanApplication app = (KuaiWanApplication) Config.currentContext
                .getApplicationContext();
        DownloadService downloadService = app.getDownloadService();
        DownloadApp downloadApp = new DownloadApp(asset);

        downloadService.startDownload(downloadApp,
                new DownloadService.AppDownloadCallBackListener() {
                    @Override
                    public void appStateChanged(String pkgUrl, int state) {
                        Button button = (Button) view.findViewWithTag(asset.p2pUrl);
                        if (button != null) {
                            String btnTxt = AppStateUtils.getAppStateText(state);
                            button.setText(btnTxt);
                            AppStateUtils.changeButtonStyle(button, state);
                            // Only flash and rom are checked here, so psp rows pass isInstalled as
                            // false.
                            boolean isInstalled = false;
                            if (asset.game_class.equals("flash")) {
                                isInstalled = FlashUtils.checkButtonState(mContext);
                            } else if (asset.game_class.equals("rom")) {
                                isInstalled = RomUtils.checkButtonState(mContext);
                            }
                            AppStateUtils.changeButtonStyle(button,
                                    asset.game_class, isInstalled, asset.appId);
                        }

                    }
                }, true);
    }
}
