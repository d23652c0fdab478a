/*
 * Shows the download screen as an expandable list of downloading and downloaded apps, built from
 * the download records in KuaiWanDb and kept current by DownloadService messages. Every onResume
 * builds a new adapter. Because mInitFinish is false after both onCreate and onPause, each resume
 * also fills the adapter from the records and registers DownloadHandler with the service. While
 * filling, initDownloadApps matches each record against the installed packages: it marks installed
 * apps, deletes their downloaded files and drops records whose app is gone. onPause unregisters
 * the handler, and the screen finishes itself when the application has no download service yet.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.components.FileUpdate;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.adapter.MyGameAdapter;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的游戏界面，显示下载中和已下载的应用列表。
 *
 */

public class MyGameActivity extends Activity {
    
    /**
     * Copied once in onCreate, so it stays null if the service binding had not finished by then.
     */
    private DownloadService downloaderService;
    private MyGameAdapter expandableListViewAdapter;
    private ExpandableListView expandableListView;
    private boolean mInitFinish = false;
    
    private DownloadHandler mDownloadHandler; 
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mygame);
        
        //记录当前的上下文对象
        Config.currentContext = this;
        // Config.currentContext was set to this activity just above, so its application context is
        // this app's KuaiWanApplication.
        KuaiWanApplication kuaiwanApp = ((KuaiWanApplication)Config.currentContext.getApplicationContext());
        downloaderService = kuaiwanApp.getDownloadService();
        
        mDownloadHandler = new DownloadHandler();
        expandableListView = (ExpandableListView) findViewById(R.id.listView_download);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //记录当前的上下文对象
        Config.currentContext = this;
        // A new adapter on every resume means initDownloadApps must refill it, which the
        // mInitFinish check allows after each pause.
        expandableListViewAdapter = new MyGameAdapter(this);
        expandableListView.setAdapter(expandableListViewAdapter);
        expandableListViewAdapter.setDownloadService(downloaderService);
        
        LogUtil.i(getClass(), "onResume", "downloaderService=" + downloaderService);
        
        MobclickAgent.onResume(this);
        
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        application.addActivity(this);
        
        if(!mInitFinish){
        	initDownloadApps();
            mInitFinish = true;
            // With no service the screen closes, but the list has already been filled by this
            // point.
            if (downloaderService != null) {
            	downloaderService.setHandler(mDownloadHandler);
            }else{
				finish();
			}
        }

        // Posted to a Handler on the main thread so the first two groups open 200 ms after resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                expandableListView.expandGroup(0);
			    expandableListView.expandGroup(1);
            }
         }, 200);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        
        LogUtil.i(getClass(), "onPause", "onPause");
        
        MobclickAgent.onPause(this);
        
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        application.removeActivity(this);
        
        mInitFinish = false;
        if(downloaderService != null){
        	// Unregisters the handler so the service stops sending list updates to a paused
        	// screen.
        	downloaderService.setHandler(null);
        }
        // The adapter created in onResume exists here, since onPause always follows onResume.
        expandableListViewAdapter.saveDownloadSpeed();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * 初始化下载页面
     */
    private void initDownloadApps() {
        // Clears the adapter before refilling it, so records are not listed twice.
        expandableListViewAdapter.clearData();
        //初始下载应用
        ArrayList<DownloadApp> downloadAppList = KuaiWanDb.getInstance(this).getDownloadAppList();
        for (DownloadApp app : downloadAppList) {
            LogUtil.i(getClass(), "initDownloadApps", 
                    "appid="+app.appId+";appname="+app.appName+";currentsize="+app.currentSize+"; totalsize="+app.totalSize
                    +"; totalsizeString="+app.totalSizeString +"; state="+app.state+"; fileType="+app.fileType+"; packageName="+app.packageName);
            LocalApp localApp = 
                    FileUpdate.getInstance(this).getPackageInfoByPkgName(app.packageName);
            if(localApp != null){
                app.icon = localApp.icon;
                LogUtil.i(getClass(), "initDownloadApps", "localApp.versionCode="+localApp.versionCode+
                        "; app.versionCode="+app.versionCode+"; localApp="+localApp);
                
                // An installed version older than the record counts as not installed; for example,
                // installed versionCode 3 against record 5 sets localApp to null, while 5 against
                // 5 keeps it.
                if(localApp.versionCode < app.versionCode){
                    localApp = null;
                }
            }
            // 状态9: 已安装
            if (localApp != null && app.state != 9) {
                //应用安装成功后，更新数据库中对应的记录状态
                app.state = 9;
                // Saving state 9 makes later runs skip this block, so the file deletion happens
                // only once per record.
                KuaiWanDb.getInstance(this).updateDownloadFileState(app.appId, app.state);
                
                //应用安装成功后，删除下载的文件
                // A record without a file has nothing to delete; the loop goes on with the rest.
                if(app.fileType != null && app.apkFilePath != null){
                    final String apkFilePath = app.apkFilePath;
                    final String fileType = app.fileType;
                    final String p2pUrl = app.p2pUrl;
                    
                    new Thread(){
                        public void run() {
                            // Only the types zip and apk delete anything; any other type leaves
                            // its files in place.
                            if(fileType.equals("zip")){
                                // Once unpacked, the record's path names the extracted apk; the
                                // zip keeps the file name of its p2p url in the download folder.
                                //删除zip包解压出来的apk
                                FileUtils.deleteFile(apkFilePath);
                                //删除下载的zip安装包
                                FileUtils.deleteFile(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE+FileUtils.getFileNameFromP2pUrl(p2pUrl));
                                
                            }else if(fileType.equals("apk")){
                                // For an apk download the record's path is the downloaded file
                                // itself.
                                FileUtils.deleteFile(apkFilePath);
                            }
                        };
                    }.start();
                    
                }
            } else if (localApp == null && app.state == 9) {
                //如果文件不存在了，但是表中任然有记录，默认是删除了,则删除数据库中的记录
                KuaiWanDb.getInstance(this).deleteDownloadAppByAppId(app.appId);
                // Skips both groups for a record that was just deleted.
                continue;
            }
            
            // 状态1、2、3: 下载中的应用
            if (app.state == 1 
                    || app.state == 2
                    || app.state == 3) {
                
                // States 1, 2 and 3 go to the downloading group; a record of state 0 or less goes
                // to neither group.
                expandableListViewAdapter.addDownloadingApp(app);
            }else if(app.state == 9 && localApp != null
                    || app.state >= 4){
                
                // A downloaded app that is not installed has no icon yet, so the icon is looked up
                // by package name.
                if(app.icon == null){
                    app.icon = FileUpdate.getInstance(this).getIconByPkgName(app.packageName);
                }
                
                // Every state of 4 or above ends here, including 9; a state 9 record without an
                // install was already removed above.
                expandableListViewAdapter.addDownloadedApp(app);
            }
        }
        // The refresh is posted 10 ms later through the main-thread handler instead of being
        // called directly.
        mDownloadHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                expandableListViewAdapter.notifyDataSetChanged();
            }
        }, 10);
    }
    
    /**
     * Created in onCreate on the main thread, so service messages are handled where the adapter
     * can be changed.
     */
    public class DownloadHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
            case 4102:      //将下载中的应用列表项转到已下载应用组中
                DownloadApp downloadingApp = (DownloadApp)msg.obj;
                // The adapter returns its own entry for the app, and that entry takes the state
                // carried by the message.
                DownloadApp downloadedApp = expandableListViewAdapter.removeDownloadingApp(downloadingApp);
                downloadedApp.state = downloadingApp.state;
                expandableListViewAdapter.addDownloadedApp(downloadedApp);
                expandableListViewAdapter.notifyDataSetChanged();
                break;
            case 4107:
            case 4110:
                DownloadApp downloadApp = (DownloadApp)msg.obj;
                // Messages 4107 and 4110 are handled the same way, as an update of one downloaded
                // entry.
                expandableListViewAdapter.updateDownloadedApp(downloadApp);
                break;
            case 4109:     //更新下载中的应用列表
                // Unchecked cast; the service must send a List of DownloadApp objects for message
                // 4109.
                List<DownloadApp> downloadingOrWaitingList = (List<DownloadApp>)msg.obj;
                expandableListViewAdapter.updateDownloadingAppList(downloadingOrWaitingList);
                break;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(getClass(), "onDestroy", "onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 取消手机back按键功能
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back presses return false without reaching the default Activity handling, so the
            // back key does not close this screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
