/*
 * Backs a list of game rows from a list of Asset records, filling each recycled row with name,
 * size, rating, an asynchronously loaded icon and an action button. getView reads the app state
 * from AppStateUtils as a numeric flag plus label and styles the button from it. It also attaches
 * a click handler that either opens a flash, rom or psp launcher or, for other games, starts a
 * download, installs a stored file or launches the installed package, depending on the flag. Late
 * results find their views by tag: the icon view carries the icon URL and the button carries the
 * asset's p2pUrl, so async callbacks only touch rows still showing that asset. addData and refresh
 * change the list and call notifyDataSetChanged.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.RecommendActivity;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.flash.FlashRomUtils;
import com.solletia.kuaiwan.flash.FlashUtils;
import com.solletia.kuaiwan.flash.PspUtils;
import com.solletia.kuaiwan.flash.RomUtils;
import com.solletia.kuaiwan.flash.StatisticUtils;
import com.solletia.kuaiwan.net.KWNetUtils;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.KwRatingBar;
import com.solletia.kuaiwan.ui.view.SystemMsgDialogThreeButton;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.AppStateUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.Nutils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * @file GameListAdapter.java
 * @brief 游戏列表的适配器，需要加载异步图片
 */
public class GameListAdapter extends BaseAdapter {
	/*
	 * 游戏基本信息
	 */
	private ArrayList<Asset>dataList = null;
	private LayoutInflater inflater = null;
	private Context mContext;
	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		LinearLayout layout;
		GameIconView   icon;
		ImageView flashRomIcon;
		TextView   name;
		TextView   size;
		KwRatingBar    rating;
		Button 		btn;

	}
	
	private static final String TAG= "GameListAdapter";
	private static final long serialVersionUID = 1L;
	private IUiInterface kuaiwanAdapter = null;
	/**
	 * Passed to FlashRomUtils.setIcon for every row to decide whether the flash/rom badge is
	 * shown; defaults to true.
	 */
	private boolean mShowFlashRomIcon=true;

	/**
	 * Starts with an empty list, so rows appear only after addData.
	 */
	public GameListAdapter(Context context) {
		this(context, new ArrayList<Asset>());
	}
	public void setIsShowFlashRomIcon(boolean showFlashRomIcon){
		mShowFlashRomIcon=showFlashRomIcon;
	}
	
	/**
	 * 构造函数
	 * @param context 上下文
	 * 
	 */
	public GameListAdapter(Context context, ArrayList<Asset>dataList) {
		super();
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Keeps the caller's list by reference; later addData and refresh calls change that same
		// list.
		this.dataList = dataList;
		mContext = context;
	}

	/**
	 * 初始化专属的adapter
	 * @param kuaiwanAdapter
	 */
	public void setKuaiWanAdapter(KuaiWanAdapter kuaiwanAdapter) {
		this.kuaiwanAdapter = kuaiwanAdapter;
	}
	
	/**
	 * 将新加载的数据追加到本地数据集
	 * @param newDataList   新加载的数据集
	 */
	public void addData(ArrayList<Asset> newDataList) {
		// Appends in order and then redraws once; newDataList must not be null.
		for (Asset item : newDataList) {
    		dataList.add(item);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list with the same items in the same order and redraws, so every visible row
	 * re-runs getView and picks up changed download or install states; with a null or empty list
	 * it returns without even a redraw.
	 */
	public void refresh() {
		if (this.dataList == null || this.dataList.size() <= 0) {
			return;
		}
		int size = this.dataList.size();
		ArrayList <Asset>  tempList = new ArrayList<Asset>();
		for (int i = 0; i < size; i++) {
			tempList.add(this.dataList.get(i));
		}
		this.dataList.clear();
		this.addData(tempList);
		
	}
	
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Returns null instead of throwing for a position outside 0..size-1.
	 */
	public Object getItem(int position) {
		Object object = null;
		if (dataList != null 
				&& position >= 0 && position < dataList.size()) {
			object = dataList.get(position);
		}
		
		return object;
	}

	/**
	 * Uses the position as the id, so an item's id shifts when items are inserted before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) 
		{
			holder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.listitem_game, null);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.gamelist_item_layout);
			holder.icon = (GameIconView)convertView.findViewById(R.id.gamelist_item_icon);
			holder.flashRomIcon = (ImageView)convertView.findViewById(R.id.gamelist_flash_rom_icon);
			holder.name = (TextView)convertView.findViewById(R.id.gamelist_item_name); 
			holder.size = (TextView)convertView.findViewById(R.id.gamelist_item_size); 
			holder.rating =  (KwRatingBar)convertView.findViewById(R.id.gamelist_item_ratingBar);
			holder.btn = (Button)convertView.findViewById(R.id.gamelist_item_btn);
			
			convertView.setTag(holder);
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// The row view is captured so the icon and download callbacks can search it by tag later.
		final View view = convertView;
		
		final Asset asset = dataList.get(position);
		
		//设置名称
		Nutils.handleAppName(asset.appName, holder.name);
		
		//设置大小
		holder.size.setText(asset.size);
		
		//设置评分
		holder.rating.setRating(asset.rating);
		
		// Tagging the icon with its URL lets the load callback find it with findViewWithTag; if
		// the row was recycled for another asset meanwhile, the tag no longer matches and the late
		// image is dropped.
		holder.icon.setTag(asset.iconUrl);
		Drawable iconDrawable = ImageLoader.getInstance().loadImage(
				0, asset.iconUrl, 
				position,
				new ImageLoader.ImageLoaderCallbackListener() {
					public void loadImageCompleted(String imageUrl, int category, Drawable drawableImage) {
						GameIconView iconView = (GameIconView)view.findViewWithTag(imageUrl);
						if (iconView != null) {
							iconView.setIcon(drawableImage);
						}
					}
				});
		// loadImage may return a drawable at once; when it returns null the default icon is set
		// below and the callback fills it in later.
		holder.icon.setIcon(iconDrawable);
		
		
		// Alternates backgrounds: position 0 gets listitem_2 with a blue icon background, position
		// 1 listitem_1 with white, and so on.
		if (position%2 == 0) {
			holder.icon.setBlueBg();
			holder.layout.setBackgroundResource(R.drawable.listitem_2);
		}else{
			holder.icon.setWhiteBg();
			holder.layout.setBackgroundResource(R.drawable.listitem_1);
		}
		
		if (iconDrawable == null) {
    		holder.icon.setDefault();
    	}
		
		try{
    		// Element 0 is the state flag as a decimal string and element 1 the button label; a
    		// parse failure lands in the catch below, which logs it and still returns the row with
    		// whatever the reused views held.
    		String []appStateText = AppStateUtils.getAppStateTextByPackageName(asset);
    		final int appStateFlag = Integer.parseInt(appStateText[0]);
    		holder.btn.setText(appStateText[1]);
    		
    		AppStateUtils.changeButtonStyle(holder.btn, appStateFlag);
    		
    		// Flash and rom rows restyle the button from whether their runtime check passes,
    		// overriding the style just set from the flag.
    		if (asset.game_class.equals("flash")) {
    			boolean processRomOrFlash=FlashUtils.checkButtonState(mContext);
    			AppStateUtils.changeButtonStyle(holder.btn, asset.game_class,processRomOrFlash,asset.appId);
			}else if(asset.game_class.equals("rom")){
				boolean processRomOrFlash=RomUtils.checkButtonState(mContext);
				AppStateUtils.changeButtonStyle(holder.btn, asset.game_class,processRomOrFlash,asset.appId);
			}else if(asset.game_class.equals("psp")){
				PspUtils.checkButtonState(mContext);
				AppStateUtils.changeButtonStyle(holder.btn, appStateFlag);
				if (!AppStateUtils.buttonIsEnable(appStateFlag)) {
    				holder.btn.setBackgroundResource(R.drawable.btn_download_disable);
    				holder.btn.setText(appStateText[1]);
    			}
    			// For psp games, flags 9, 4 and 7 all show the start label with the download
    			// background, whatever label the state lookup produced.
    			if(appStateFlag==9||appStateFlag==4||appStateFlag==7){
    				holder.btn.setText(mContext.getResources().getString(R.string.state_start));
    				holder.btn.setBackgroundResource(R.drawable.btn_detail_download);
    			}
			}
    		FlashRomUtils.setIcon(asset.game_class, holder.flashRomIcon	,mShowFlashRomIcon);
    		// Tagging the button with the p2pUrl lets startDownload's state callback find this
    		// button later.
    		holder.btn.setTag(asset.p2pUrl);
    		final GameListAdapter.ViewHolder holder1 = holder;
    		holder.btn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Flash, rom and psp rows always open their launcher activity on click,
					// whatever the flag; only other games use the flag below.
					if(asset.game_class.equals("rom")){
						RomUtils.startRomLauncherActivity(mContext, new DownloadApp(asset));
					}else if(asset.game_class.equals("flash")){
						FlashUtils.startFlashLauncherActivity(mContext, new DownloadApp(asset));
					}else if(asset.game_class.equals("psp")){
						PspUtils.startPspLauncherActivity(mContext, new DownloadApp(asset));
					}else{
						// Flags 0 and 2 start a download, 4 and 7 install the file path stored for
						// the appId, and 9 launches the installed package; any other flag does
						// nothing.
						if(appStateFlag == 0
							|| appStateFlag == 2){
							// With the wifi-only setting on and no Wi-Fi, a dialog is shown and no
							// download starts.
							if (KuaiWanPrefs.getInstance(mContext).getBooleanValueForSetting("only_wifi_download")) {
	        					// 仅在WI-FI下下载
	        					if (!KWNetUtils.wiFiIsValiable()) {
	        						// mContext must be an Activity here. The dialog is built with
	        						// that activity's parent, or with the activity when it has none.
	        						Context context = ((Activity)mContext).isChild() ? ((Activity)mContext).getParent() : mContext;
	        						new SystemMsgDialogThreeButton(context).show();
	        						return;
	        					}
	        				}
							startDownload(asset, view, holder1.btn ,true);
							// Only downloads started inside RecommendActivity post a statistics
							// event; a failure building or sending it is ignored so the download
							// itself is unaffected.
							if (mContext instanceof RecommendActivity) {
								try{
									JSONObject eventJsonObj = new JSONObject();
									eventJsonObj.put("doc_type", "GameDownload");
									eventJsonObj.put("game_id", asset.appId + "");
									eventJsonObj.put("recommend_id", "AH_04");

									String content = eventJsonObj.toString();
									StatisticUtils.executeHttpPost(content);
								}catch(Exception e){};
							}
						}else if(appStateFlag == 4 || appStateFlag == 7){    							 
	    					 String filePath=KuaiWanDb.getInstance(mContext).getFileUrlByAppId(asset.appId);
	    					 if(filePath!=null){
	    						 AppInstallUtil.install(Config.currentContext, filePath);
	    					 }
						}else if (appStateFlag == 9) {
							//启动应用
							PackageManager pm = Config.currentContext.getPackageManager();    
							// The launch intent is null when the package has no launcher activity
							// or is not installed, and then nothing starts.
							Intent startIntent = pm.getLaunchIntentForPackage(asset.pkgName);
							if (startIntent != null) {
								Config.currentContext.startActivity(startIntent);
							}
							
						
						}
						}
					}});
    	}catch(Exception e){
    		LogUtil.e(TAG, "getView", e.toString());
    	}
		
		return convertView;
	}
	
	//			开始下载
	private void startDownload(final Asset asset ,final View view, final Button btn, boolean isShowToast) {
		KuaiWanApplication kuaiwanApp = (KuaiWanApplication)Config.currentContext.getApplicationContext();
		DownloadService downloadService = kuaiwanApp.getDownloadService();
		DownloadApp app = new DownloadApp(asset);
		downloadService.startDownload(app, 
				new DownloadService.AppDownloadCallBackListener(){
			@Override
			public void appStateChanged(String url, int newState) {
				Button btn = (Button)view.findViewWithTag(asset.p2pUrl);
				if (btn != null) {
					// Restyles the found button with the label and style for the new state.
					String text = AppStateUtils.getAppStateText(newState);
					btn.setText(text);
					AppStateUtils.changeButtonStyle(btn, newState);
				}
			}
				}
				, isShowToast);
		}
}
