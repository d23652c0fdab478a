/*
 * Shows toggles for app settings, saves each change to KuaiWanPrefs and offers a confirmed cache
 * cleanup. onCreate finds the views, then setValues either stores the layout's default check
 * states on the first visit or restores the boxes from the prefs. Only after that does
 * setListeners attach the listeners, so restoring values triggers no writes back to the prefs. The
 * cleanup runs FileUtils.removeAllCacheFiles on a worker thread with mHandler, which closes the
 * progress dialog and shows a success toast for message 4114 or a failure toast for 4115. Changing
 * the Wi-Fi-only box also passes the new network permission to DownloadTaskManager.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.components.SystemNotifierManager;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.player.util.DownloadTaskManager;

/**
 * 快玩应用设置界面,提供一些设置个关于选项. 
 */
public class KuaiWanSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{
	
	private CheckBox notifierSetting;
	private CheckBox loadingIconSetting;
	private CheckBox loadingShotScreenSetting;
	private CheckBox onlyWifiDownload;
	private CheckBox autoCleanUpCacheSetting;
	private CheckBox appFilterSetting;
	private ImageView backView;
	private Button cleanUpCache;
	private ProgressDialog mLoadingDialog;
	private KuaiWanPrefs kuanwanPrefs;
	/**
	 * Blocks a second confirm dialog while one is open; either dialog button sets it back to
	 * false.
	 */
	private boolean mClicked = false;
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * can touch views for results sent from the cleanup thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4114:
				// mLoadingDialog is created before the cleanup thread starts, so it exists when
				// either result arrives.
				mLoadingDialog.dismiss();
				Toast toast = Toast.makeText(KuaiWanSettingActivity.this,
						KuaiWanSettingActivity.this.getString(R.string.clean_up_cache_success),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 4115:
				mLoadingDialog.dismiss();
				toast = Toast.makeText(KuaiWanSettingActivity.this,
						KuaiWanSettingActivity.this.getString(R.string.clean_up_cache_failed),
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_setting);
		kuanwanPrefs = KuaiWanPrefs.getInstance(this);
		findViews();
		// setValues must come before setListeners; in the other order every restored setChecked
		// would call onCheckedChanged and rewrite the same pref.
		setValues();
		setListeners();
	}
	
	private void findViews(){
		TextView tv = (TextView) findViewById(R.id.menu_title);
		tv.setText(getString(R.string.setting));

		backView = (ImageView) findViewById(R.id.ic_back);
		
		notifierSetting = (CheckBox) findViewById(R.id.setting_notifier);
		
		loadingIconSetting = (CheckBox) findViewById(R.id.setting_load_icon);
		
		loadingShotScreenSetting = (CheckBox) findViewById(R.id.setting_load_shotscreen);

		autoCleanUpCacheSetting = (CheckBox) findViewById(R.id.setting_auto_clean_up);
		
		appFilterSetting = (CheckBox) findViewById(R.id.setting_app_filter);
		
		cleanUpCache = (Button) findViewById(R.id.button_clean_up_cache);
		
		onlyWifiDownload = (CheckBox) findViewById(R.id.setting_download_only_wifi);
	}
	
	private void setValues(){
		
		//判断是否是第一次进入本页面
		boolean first_enter = kuanwanPrefs.getBooleanValueForSetting("first_enter_setting_page");
		// The flag is stored as true at once, so every later visit takes the restore branch.
		if(!first_enter){
			kuanwanPrefs.putBooleanValueForSetting("first_enter_setting_page", true);			
			
			// On the first visit the check states from the layout become the stored defaults for
			// all six settings.
			kuanwanPrefs.putBooleanValueForSetting("notifier_app_update", notifierSetting.isChecked());
			kuanwanPrefs.putBooleanValueForSetting("load_app_icon", loadingIconSetting.isChecked());
			kuanwanPrefs.putBooleanValueForSetting("load_app_shotscreen", loadingShotScreenSetting.isChecked());
			kuanwanPrefs.putBooleanValueForSetting("auto_clean_cache", autoCleanUpCacheSetting.isChecked());
			kuanwanPrefs.putBooleanValueForSetting("app_filter", appFilterSetting.isChecked());
			kuanwanPrefs.putBooleanValueForSetting("only_wifi_download", onlyWifiDownload.isChecked());
		}else{
			// Listeners are not attached yet, so these setChecked calls write nothing back.
			notifierSetting.setChecked(kuanwanPrefs.getBooleanValueForSetting("notifier_app_update"));
			loadingIconSetting.setChecked(kuanwanPrefs.getBooleanValueForSetting("load_app_icon"));
			loadingShotScreenSetting.setChecked(kuanwanPrefs.getBooleanValueForSetting("load_app_shotscreen"));
			autoCleanUpCacheSetting.setChecked(kuanwanPrefs.getBooleanValueForSetting("auto_clean_cache"));
			appFilterSetting.setChecked(kuanwanPrefs.getBooleanValueForSetting("app_filter"));
			onlyWifiDownload.setChecked(kuanwanPrefs.getBooleanValueForSetting("only_wifi_download"));
		}
	}
	
	private void setListeners(){
		notifierSetting.setOnCheckedChangeListener(this);
		loadingIconSetting.setOnCheckedChangeListener(this);
		loadingShotScreenSetting.setOnCheckedChangeListener(this);
		autoCleanUpCacheSetting.setOnCheckedChangeListener(this);
		appFilterSetting.setOnCheckedChangeListener(this);
		onlyWifiDownload.setOnCheckedChangeListener(this);
		cleanUpCache.setOnClickListener(this);
		backView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_clean_up_cache:
			// Nothing happens while a confirm dialog is already open.
			if(!mClicked){
			    mClicked = true;
				LogUtil.i("setting", "on click clean up cache button");
				SystemMsgDialog msgDialog = new SystemMsgDialog(this);
				msgDialog.setTitle(getString(R.string.clean_up_cache));
				msgDialog.setContent(getString(R.string.clean_up_cache_confirm));
				msgDialog.setPositiveButton(getString(R.string.ok),
				        new SystemMsgDialog.OnDialogButtonClickListener() {
				            @Override
				            public void onClick(Dialog dialog, int whitch) {
				                dialog.dismiss();
				                mClicked = false;
				                // A new progress dialog is built for each confirmed cleanup, and
				                // it is the one mHandler later dismisses.
				                mLoadingDialog = new ProgressDialog(KuaiWanSettingActivity.this);
				                mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				                mLoadingDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_center_ar));
				                mLoadingDialog.setMessage(KuaiWanSettingActivity.this.getString(R.string.clean_up_cache_tip));
				                mLoadingDialog.show();
				                // File deletion runs off the main thread; its result comes back
				                // only through mHandler.
				                new Thread(){
				                    public void run() {
				                        FileUtils.removeAllCacheFiles(mHandler);
				                    };
				                }.start();
				            }
				        });
				msgDialog.setNegativeButton(getString(R.string.cancel),
				        new SystemMsgDialog.OnDialogButtonClickListener() {
				            @Override
				            public void onClick(Dialog dialog, int whitch) {
				                dialog.dismiss();
				                mClicked = false;
				            }
				        });
				msgDialog.show();
			}
			
			break;
		case R.id.ic_back:
			finish();
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()){
		case R.id.setting_notifier:
			// Setting the box to the state it already has does not call the listener again, so
			// this line causes no loop; the pref write below is the real effect.
			notifierSetting.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("notifier_app_update", isChecked);
			break;
		case R.id.setting_load_icon:
			loadingIconSetting.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("load_app_icon", isChecked);
			break;
		case R.id.setting_load_shotscreen:
			loadingShotScreenSetting.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("load_app_shotscreen", isChecked);
			break;
		case R.id.setting_auto_clean_up:
			autoCleanUpCacheSetting.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("auto_clean_cache", isChecked);
			break;
		case R.id.setting_app_filter:
			appFilterSetting.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("app_filter", isChecked);
			break;
		case R.id.setting_download_only_wifi:
			onlyWifiDownload.setChecked(isChecked);
			kuanwanPrefs.putBooleanValueForSetting("only_wifi_download", isChecked);
			
			// Copied into a final local so the anonymous Runnable can capture it.
			final boolean onlyWifi = isChecked;
            new Thread(new Runnable(){  
                @Override  
                public void run() {  
                     // The value is inverted: checking the box gives onlyWifi true, so false is
                     // passed, which means downloads may not use other networks; unchecking passes
                     // true.
                     DownloadTaskManager.getInstance().qnet_setNetworkStatus(!onlyWifi);
                     Log.e("", "wifi --- " + !onlyWifi );
                }  
            }).start(); 
            
			break;
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        
        // The cast relies on the app's Application class being KuaiWanApplication.
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        application.addActivity(this);
        
        // Records this screen as the app-wide current context that other code reads from Config.
        Config.currentContext = this;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        // Matches the add in onResume, so the list counts only resumed screens.
        application.removeActivity(this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
        // Losing focus while no tracked screen is resumed shows the service notification, and
        // gaining focus while at least one is resumed cancels it; in any other case the
        // notification is left unchanged.
        if(!hasFocus && application.getActivitySize() == 0){
            SystemNotifierManager.getInstance(KuaiWanSettingActivity.this).showServiceNotification();
            
        }else if(hasFocus && application.getActivitySize() > 0){
            SystemNotifierManager.getInstance(KuaiWanSettingActivity.this).cancleNotification(SystemNotifierManager.NOTIFY_SERVICE);
        }
    }
}
