/*
 * Shows the installed games whose local version is older than the server's, using the list that
 * FileUpdate has already built, and lets the user upgrade them one at a time or all at once.
 * onCreate loads that list, sizes the header button and binds each row through
 * InstalledAppAdapter. A row's button either starts a download through the application's
 * DownloadService or installs an APK that is already downloaded. The "all upgrade" flow sets
 * performAllUpdate and then rebinds every row, so getView clicks each row's button itself.
 * onResume reconciles the list with the installed packages and the download database, and
 * registers this activity as Config.currentContext, which startDownload and the row labels read.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.NoDataView;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.AppStateUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 本地版本比服务器版本低的软件升级列表
 */
public class GameUpdateActivity extends Activity{
	
	private ListView mListView;
	private InstalledAppAdapter adapter;
	private NoDataView mNoDataView;
	private Button allUpGradeBtn;
	/**
	 * Starts as an empty list so getCount works when FileUpdate has no list. initInstalledAppList
	 * may replace it with FileUpdate's own list object, so removals made here also change that
	 * shared list.
	 */
	private ArrayList<LocalApp> needUpdateAppList = new ArrayList<LocalApp>();
	private IUiInterface uiInterface;
	//是否开始准备下载
	private boolean performAllUpdate=false;
	
	private Handler mHandler = new Handler(){			
		public void handleMessage (Message msg) {			
			
		}
	};
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.layout_gameupdate);	
		
		initInstalledAppList();
		
		findViews ();	
		adapter = new InstalledAppAdapter (this);  
		mListView.setAdapter(adapter);   
		
		uiInterface = new KuaiWanAdapter(mHandler);
		
		allUpGradeBtn.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!performAllUpdate){
    				// The dialog is built on the parent activity, the one that hosts this
    				// activity, rather than on this activity itself.
    				SystemMsgDialog msgDialog = new SystemMsgDialog(GameUpdateActivity.this.getParent());
    				msgDialog.setTitle(getString(R.string.update_tip));
    	       	 	msgDialog.setContent(getString(R.string.all_upgrade_tip));
    	       	 	msgDialog.setPositiveButton(getString(R.string.ok), new SystemMsgDialog.OnDialogButtonClickListener() {
    						@Override
    						public void onClick(Dialog dialog, int whitch) {
    							dialog.dismiss();
    							// Set before the rows are rebound, because getView reads this flag
    							// to decide whether to click each row's button.
    							performAllUpdate=true;
    							// Every row is bound once now, the off-screen ones too (a shown row
    							// on its own view), so each starts; the last one clears the flag.
    							for (int i = 0; i < adapter.getCount(); i++) {
    								adapter.getView(i, mListView.getChildAt(i - mListView.getFirstVisiblePosition()), mListView);
    							}
    							adapter.notifyDataSetChanged();							
    						}
    					});
    	       	 	msgDialog.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener() {
    						@Override
    						public void onClick(Dialog dialog, int whitch) {
    							dialog.dismiss();
    							performAllUpdate=false;
    						}
    					});
    				msgDialog.show();
    	       	 	
                }
            }
        });
		
		//清除通知栏消息
        SystemNotifierManager.getInstance(this).cancleNotification(SystemNotifierManager.NOTIFY_UPDATE);
        //发广播清除首页升级消息
        Intent intent=new Intent();
        intent.putExtra("size", 0);
        intent.setAction(TabMainActivity.ACTION_APP_UPGRADE);
        sendBroadcast(intent);
	}

	/**
	 * Must run after initInstalledAppList, because the empty check and the count read the list
	 * that call loads. For example, with 3 apps the button reads the all-upgrade label followed by
	 * a red "[3]".
	 */
	private void findViews () {
		mListView = (ListView)findViewById(R.id.listview_app_upgrade);
		allUpGradeBtn = (Button)findViewById(R.id.all_upgrade_btn);
		mNoDataView = (NoDataView)findViewById(R.id.no_data_found);
		if (needUpdateAppList == null || needUpdateAppList.size()<=0) {
			allUpGradeBtn.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.VISIBLE);
			mNoDataView.setIconType(NoDataView.ICON_TYPE_HANDS);
			mNoDataView.setMsg(R.string.no_data_found_update);
			
		}else{
			
			Spanned spannedTxt = Html.fromHtml(getString(R.string.all_upgrade) + "<font size=\"10px\" color=\"#ff0000\"> " + "[" +
					(needUpdateAppList.size()) +"]</font>");
			allUpGradeBtn.setText(spannedTxt);
			
		}
	}
	
	private void initInstalledAppList(){
    	FileUpdate fileUpdate = FileUpdate.getInstance(Config.currentContext);
        if(fileUpdate.needUpdateLocalAppList != null){

            // This is an assignment, not a copy, so this activity and FileUpdate then share one
            // list.
            needUpdateAppList = fileUpdate.needUpdateLocalAppList;
        }
  		
	}
	
	private class InstalledAppAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private Context mContext;
		
		public InstalledAppAdapter (Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			mContext = ctx;
		}

		@Override
		public int getCount () {			
			return needUpdateAppList.size();
		}

		@Override
		public Object getItem (int position) {		
			return needUpdateAppList.get(position);
		}

		@Override
		public long getItemId (int position) {		
			return position;
		}

		/**
		 * Uses the view-holder pattern: a fresh row is inflated only when no recycled view is
		 * passed in. A recycled row keeps its holder in the view tag, and every field is rebound
		 * below.
		 */
		@Override
		public View getView (final int position, View view, ViewGroup parent) {
			
			final InstalledAppViewHolder viewHolder;
			if (view == null) {
				
				viewHolder = new InstalledAppViewHolder();
				view = mInflater.inflate(R.layout.listitem_gameupdate, null);
	            viewHolder.appIconView = (GameIconView)view.findViewById(R.id.appicon);
	            viewHolder.appNameView = (TextView)view.findViewById(R.id.app_name);
	            viewHolder.appVersionView = (TextView)view.findViewById(R.id.app_new_version);	            
	            viewHolder.upgradeButton = (Button)view.findViewById(R.id.upgrade_btn);
	            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.item_layout);
	            
	            view.setTag(viewHolder);
			}
			else {
				viewHolder = (InstalledAppViewHolder) view.getTag();
			}
			
			//背景色
            if(position%2==0){
                // Even positions get listitem_2 with a blue icon background, and odd positions get
                // listitem_1 with a white one. For example, position 0 is blue and position 1 is
                // white.
                viewHolder.layout.setBackgroundResource(R.drawable.listitem_2);
                viewHolder.appIconView.setBlueBg();
            }
            else{
                viewHolder.layout.setBackgroundResource(R.drawable.listitem_1);
                viewHolder.appIconView.setWhiteBg();
            }
            
           
            final LocalApp appInfo = needUpdateAppList.get(position);
            
            LogUtil.i(GameUpdateActivity.this.getClass(), "getView", "name=" + appInfo.appName +
                    "; apkUrl=" + appInfo.appUrl + 
                    "; version=" + appInfo.versionCode +
                    "; packagename=" + appInfo.packageName +
                    "; size=" + appInfo.apkSize +
                    "; state=" + appInfo.state);

            viewHolder.appIconView.setIcon(appInfo.icon);
			viewHolder.appNameView.setText(appInfo.appName);
			viewHolder.appVersionView.setText(mContext.getString(R.string.latest_version)+appInfo.versionName);

			// Element 0 is the numeric state as a string, and element 1 is its display text.
			String[] stateInfo = AppStateUtils.getAppStateTextByPackageName(appInfo.toAsset());
			int state = Integer.parseInt(stateInfo[0]);
			String stateText = stateInfo[1];
            // Generic download labels are renamed to their upgrade wording, because every row here
            // is an upgrade. The same mapping is repeated in the startDownload callback.
            if(stateText.equals(Config.currentContext.getString(R.string.state_downloading))){
                stateText = Config.currentContext.getString(R.string.state_updateing);
            }
            else if(stateText.equals(Config.currentContext.getString(R.string.state_download))){
                stateText = Config.currentContext.getString(R.string.upgrade);
            }

       	   	viewHolder.upgradeButton.setText(stateText);
			AppStateUtils.changeButtonStyle(viewHolder.upgradeButton,state);
       	   		
       	   	// The button is tagged with the app URL so that the download callback can find it with
       	   	// findViewWithTag. If the row is recycled for another app, the tag changes, the lookup
       	   	// returns null and the update is skipped.
       	   	viewHolder.upgradeButton.setTag(appInfo.appUrl);        	   	
           
           final View rowView=view;
           viewHolder.upgradeButton.setOnClickListener(new android.view.View.OnClickListener() { 
               
                  @Override 
                  public void onClick(View v) { 
                     if (appInfo.appUrl!=null&&!appInfo.appUrl.equals("")) {
                     
                    	// States below 4 start a download. States 4 and 7 install the APK file
                    	// recorded in the database, or download again if that file is gone. Any
                    	// other state, or a missing database record, makes the click do nothing.
                    	if (appInfo.state < 4) {
      					    startDownload(appInfo,rowView);
      					}
      					else if (appInfo.state == 4||appInfo.state==7) {  //安装
      						File apkFile = null;
      						  DownloadApp app = null;
                              if(!appInfo.packageName.equals("")){
                                  app = KuaiWanDb.getInstance(Config.currentContext).getDownloadAppByPkgName(appInfo.packageName);
                              }
                              if (app != null) {
      							if(app.apkFilePath != null && !app.apkFilePath.equals("")){
      								apkFile = new File(app.apkFilePath);
      							}
      							if (apkFile != null && apkFile.exists()) {
      									AppInstallUtil.install(GameUpdateActivity.this, app.apkFilePath);
      							}
      							else {
      							    startDownload(appInfo,rowView);
      							}
      						  }
      					}
  					
                   }else{
                	      // An empty URL also ends a bulk run, so the rows bound after this one
                	      // are not auto-clicked.
                	      if(performAllUpdate)
                	    	  performAllUpdate=false;
                          Toast.makeText(mContext, "下载地址错误！", Toast.LENGTH_SHORT).show();                     
                   }
                     
                  } 
             }); 
           
           if(performAllUpdate){
        	   // performClick runs the listener above at once, on this thread, so binding a row
        	   // during a bulk run starts that row's action.
        	   viewHolder.upgradeButton.performClick();
           }
           // Binding the last position ends a bulk run. Ordinary scrolling that binds the last row
           // clears the flag in the same way.
           if (position>=needUpdateAppList.size()-1) {
        	   
        	   performAllUpdate=false;
		}
           
           return view; 
            
		}
		
	}
	
	private final class InstalledAppViewHolder {
		public GameIconView appIconView;
        public TextView appNameView;
        public TextView appVersionView;
        public Button upgradeButton;
        public RelativeLayout layout;
	}
	
	@Override
	protected void onResume () {		
		super.onResume();
		MobclickAgent.onResume(this);
		
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		//添加activity
	    application.addActivity(this);
		
		// startDownload and getView read Config.currentContext, so it has to point at this
		// activity while it is in the foreground.
		Config.currentContext = this;
		
		//检查下载状态
	    if(this.needUpdateAppList!=null){
	        ArrayList<DownloadApp> downloadAppList = KuaiWanDb.getInstance(this).getDownloadAppList();
	        //移除已不在本机的应用
	        for(Iterator<LocalApp> iterator = this.needUpdateAppList.iterator(); iterator.hasNext();){
	            LocalApp item = iterator.next();
	            // Any entry whose package is no longer installed is dropped first, so the state
	            // matching below only sees apps that are present.
	            LocalApp installedItem = FileUpdate.getInstance(this).getPackageInfoByPkgName(item.packageName);
	            if(installedItem == null){
	                iterator.remove();
	            }
	        }
	        for(DownloadApp downloadItem : downloadAppList){
	            // The state comes from AppStateUtils for each download record, once per record,
	            // and not from the raw state field that is copied below.
	            int state = Integer.parseInt(AppStateUtils.getAppStateTextByPackageName(downloadItem.toAsset())[0]);
	            for(int i=0; i < this.needUpdateAppList.size(); i++){
	                LocalApp item = this.needUpdateAppList.get(i);
	                LogUtil.i(getClass(), "onResume", "version=" + item.versionCode + "***" + downloadItem.versionCode
                            + "; packagename=" + item.packageName + "*" + downloadItem.packageName
                            + "; state=" + downloadItem.state);
	                // Only a record with the same package and the same versionCode counts, so a
	                // download of a different version leaves the row unchanged.
	                if(item.packageName.equals(downloadItem.packageName) && 
	                        item.versionCode == downloadItem.versionCode){
	                    
	                    //删除已经安装了的
	                    if(state == 9){
	                        this.needUpdateAppList.remove(item);
	                        // Steps back after a removal so the item that shifted into slot i is
	                        // still checked. For example, removing A from [A,B,C] at i=0 gives -1,
	                        // and the loop then examines B at 0.
	                        i--;
	                    }
	                    else{
	                        // Copies the download record's stored state, which the row's click
	                        // handler tests against 4 and 7.
	                        item.state = downloadItem.state;
	                    }
	                }
	            }
	        }
	        // Updates the list after the entries removed and the states changed above.
	        this.adapter.notifyDataSetChanged();
	    }
	    
	     // Recomputes the count label, because the loops above may have shrunk the list since
	     // onCreate.
	     if (needUpdateAppList.size()>0) {
	    	    mNoDataView.setVisibility(View.GONE);
	    	    Spanned spannedTxt = Html.fromHtml(getString(R.string.all_upgrade) + "<font size=\"10px\" color=\"#ff0000\"> " + "[" +
	    	    (needUpdateAppList.size()) +"]</font>");
		        allUpGradeBtn.setText(spannedTxt);
		}else {
			 allUpGradeBtn.setVisibility(View.GONE);
			 mNoDataView.setVisibility(View.VISIBLE);
		}
         	 
		
	}
	/**
	 * Pairs with onResume: the activity is removed from the application's list here and added back
	 * there.
	 */
	protected void onPause () {
		super.onPause();	
		MobclickAgent.onPause(this);
		
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		//移除activity
	    application.removeActivity(this); 
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		// Back is reported as not handled, and super is not called, so this activity's default
		// back handling, which would finish it, never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Wraps the LocalApp in a DownloadApp and hands it to the service owned by KuaiWanApplication.
	 * The callback then updates only the button inside the given row view that still carries this
	 * app's URL tag.
	 */
	private void startDownload(final LocalApp localApp,final View view) {
        KuaiWanApplication kuaiwanApp = (KuaiWanApplication) Config.currentContext
                .getApplicationContext();
        DownloadService downloadService = kuaiwanApp.getDownloadService();
        DownloadApp downloadApp = new DownloadApp(localApp);
        downloadService.startDownload(downloadApp,
                new DownloadService.AppDownloadCallBackListener() {
                    @Override
                    public void appStateChanged(String apkUrl, int state) {
                        Button downloadButton = (Button) view
                                .findViewWithTag(localApp.appUrl);
                        if (downloadButton != null) {

                            // Uses the same label mapping as getView, so the text stays consistent
                            // while the service reports state changes.
                            String stateText = AppStateUtils
                                    .getAppStateText(state);
                            if (stateText
                                    .equals(Config.currentContext
                                            .getString(R.string.state_downloading))) {
                                stateText = Config.currentContext
                                        .getString(R.string.state_updateing);
                            } else if (stateText
                                    .equals(Config.currentContext
                                            .getString(R.string.state_download))) {
                                stateText = Config.currentContext
                                        .getString(R.string.upgrade);
                            }
                            downloadButton.setText(stateText);
                            AppStateUtils.changeButtonStyle(downloadButton,state);
                        }
                    }
                }, true);
	}

}
