/*
 * Lists user-installed apps that may be moved, split into a phone-storage group and an SD-card
 * group, shows free and total space bars for both, and opens the system app-details screen when a
 * row is tapped. onCreate binds the views, fills the space bars once and attaches the adapter.
 * onResume shows the loading view and, on API 8 or later, starts a background scan that posts its
 * result to mHandler on the main thread, which fills the adapter and expands both groups. onPause
 * clears the adapter, so each resume rescans from scratch.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.LocalApp;
import com.solletia.kuaiwan.ui.adapter.GameMoveAdapter;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.StringComparator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class GameMoveActivity extends Activity {

	private ExpandableListView mListView;
	private View mLoadingCenterView;
	
	/** 已安装的应用的adapter */
	private GameMoveAdapter adapter;
	
	/** API 7 InstalledAppDetails 使用的包名extra键 */
	private static final String APP_PKG_NAME_VERSION7 = "com.android.settings.ApplicationPkgName";
	/** API 8 InstalledAppDetails 使用的包名extra键 */
	private static final String APP_PKG_NAME_VERSION8 = "pkg";
	/** 设置应用的包名 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	/** details类名 */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	
	/**
	 * 剩余空间的text view
	 */
	private TextView sdcardAvliableSpaceView;
	/**
	 * 总空间的text view
	 */
	private TextView sdcardTotalSpaceView;
	/**
	 * 剩余空间的progress bar
	 */
	private ProgressBar sdcardBar;
	/**
	 * 手机内置剩余空间的text view
	 */
	private TextView phoneAvliableSpaceView;
	/**
	 * 手机内置总空间的text view
	 */
	private TextView phoneTotalSpaceView;
	/**
	 * 手机内置剩余空间的progress bar
	 */
	private ProgressBar phoneBar;
	/**
	 * 空间剩余少于10%的时候提示颜色改变
	 */
	private final float FREE_SPACE_LIMIT=0.1f;
	
	/**
	 * Keys of the map the scan thread hands to mHandler: 0 for the phone list, 1 for the SD-card
	 * list.
	 */
	private final int locationPhone=0;
	private final int locationSdcard=1;
	
	/**
	 * API 9及以上，应用详细信息Action
	 */
	private static final String INTENT_ACTION_VERSION9 = "android.settings.APPLICATION_DETAILS_SETTINGS";
	/**
	 * API 9之前，应用详细信息Action
	 */
	private static final String INTENT_ACTION_BEFORE_VERSION9 = "android.intent.action.VIEW";
	/**
	 * 应用详细信息Scheme
	 */
	private static final String SCHEME = "package";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_appmove);
		findViews();
		initValues();
		adapter = new GameMoveAdapter(this);
		mListView.setAdapter(adapter);
		// A child row is cast straight to LocalApp, so the adapter's children must be LocalApp
		// objects; returning false leaves the click unconsumed.
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				LocalApp appInfo = (LocalApp) adapter.getChild(groupPosition, childPosition);
				showInstalledAppDetails(appInfo.packageName);
				return false;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Registered here and removed again in onPause, so the application only holds this
		// activity while it is in the foreground.
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.addActivity(this);
		
		mLoadingCenterView.setVisibility(View.VISIBLE);
		
		// Must be set before the scan starts, because the scan thread reads this context's package
		// name to leave this app out of the list.
		Config.currentContext = this;
		// Below API 8 no scan runs, so the list stays empty and the loading view stays visible
		// until onPause hides it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			initInstalledAppList();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.removeActivity(this);
		
		mLoadingCenterView.setVisibility(View.GONE);
		
		// Dropping the data here is why onResume always rebuilds the lists instead of reusing
		// them.
		adapter.clearData();
	}
	
	
	private void findViews() {
		mListView = (ExpandableListView) findViewById(R.id.listview_app_move);
		sdcardAvliableSpaceView=(TextView) findViewById(R.id.sdcard_available_space);
		sdcardTotalSpaceView=(TextView) findViewById(R.id.sdcard_total_space);
		sdcardBar=(ProgressBar) findViewById(R.id.progressbar_sdcard_remain_space);
		phoneAvliableSpaceView=(TextView) findViewById(R.id.phone_available_space);
		phoneTotalSpaceView=(TextView) findViewById(R.id.phone_total_space);
		phoneBar=(ProgressBar) findViewById(R.id.progressbar_phone_remain_space);
		
		mLoadingCenterView = findViewById(R.id.loading_center);
	}

	/**
	 * 初始化剩余空间
	 */
	private void initValues() {
		// For each storage, the bar is green when the free share is above 0.1 and red otherwise,
		// and its progress is the used percentage. Example: 2 GB free of 8 GB gives 0.25, so
		// green, and progress (int)(100*6/8) = 75. When the total is 0, the ratio is NaN, so red,
		// and the progress cast of NaN gives 0.
		String avaliableText=getString(R.string.avaliable);
		String totalText=getString(R.string.total);
		sdcardAvliableSpaceView.setText(avaliableText+FileUtils.getFreeSpaceTextOnSDCard());
		sdcardTotalSpaceView.setText(totalText+FileUtils.getAllSpaceTextOnSDCard());
		long sdcardFreeSpace=FileUtils.getFreeSpaceOnSDCard();
		long sdcardAllSPace=FileUtils.getAllSpaceOnSDCard();
		int drawableId = 0;
		if((float)sdcardFreeSpace/sdcardAllSPace>FREE_SPACE_LIMIT){
			drawableId=R.drawable.style_free_space_green;
		}else{
			drawableId=R.drawable.style_free_space_red;
		}
		
		Resources resources = getResources();
		Drawable spaceDrawable = resources.getDrawable(drawableId);
		// The new drawable takes the old one's bounds so it draws at the same size as the drawable
		// it replaces.
		spaceDrawable.setBounds(sdcardBar.getProgressDrawable().getBounds());
		
		sdcardBar.setProgressDrawable(spaceDrawable);
		sdcardBar.setMax(100);
		sdcardBar.setProgress((int)(100*(sdcardAllSPace-sdcardFreeSpace)*1.0/sdcardAllSPace));
		
		phoneAvliableSpaceView.setText(avaliableText+FileUtils.getFreeSpaceTextOnPhone());
		phoneTotalSpaceView.setText(totalText+FileUtils.getAllSpaceTextOnPhone());
		long phoneFreeSpace=FileUtils.getFreeSpaceOnPhone();
		long phoneAllSPace=FileUtils.getAllSpaceOnPhone();
		int phoneDrawableId;
		if((float)phoneFreeSpace/phoneAllSPace>FREE_SPACE_LIMIT){
			phoneDrawableId=R.drawable.style_free_space_green;
		}else{
			phoneDrawableId=R.drawable.style_free_space_red;
		}
		Drawable phoneDrawable = resources.getDrawable(phoneDrawableId);
		LogUtil.i(getClass(), "initValues", "bounds="+phoneBar.getProgressDrawable().getBounds().width());
		phoneDrawable.setBounds(phoneBar.getProgressDrawable().getBounds());
		
		phoneBar.setProgressDrawable(phoneDrawable);
		phoneBar.setMax(100);
		phoneBar.setProgress((int)(100*(phoneAllSPace-phoneFreeSpace)*1.0/phoneAllSPace));
		LogUtil.i(getClass(), "initValues", "progress="+(int)(100*(phoneAllSPace-phoneFreeSpace)*1.0/phoneAllSPace));
	}

	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity; the
	 * scan thread posts here so adapter and list updates happen on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			mLoadingCenterView.setVisibility(View.GONE);
			LogUtil.i("initInstalledAppList", "notifyDataSetChanged");
			
			// msg.obj is always the map built at the end of initInstalledAppList, holding one list
			// under each location key.
			HashMap<Integer, Vector<LocalApp>> localAppMap=(HashMap<Integer, Vector<LocalApp>>)msg.obj;
			Vector<LocalApp> installedPhoneAppList=localAppMap.get(locationPhone);
			Vector<LocalApp> installedSdcardAppList=localAppMap.get(locationSdcard);
			
			adapter.setInPhoneAppList(installedPhoneAppList);
			adapter.setInSdcardAppList(installedSdcardAppList);
			adapter.notifyDataSetChanged();
			mListView.expandGroup(0);
			mListView.expandGroup(1);
		};
	};
	
	private View getFooterView() {
		return View.inflate(this, R.layout.listview_loading,
				null);
	}
	
	/**
	 * 读取设备安装的应用列表
	 */
	private void initInstalledAppList() {
		// Runs off the main thread because it loads a label, an icon and an APK file length for
		// every installed package.
		new Thread() {
			public void run() {
				List<PackageInfo> infos = getPackageManager()
						.getInstalledPackages(0);
				Vector<LocalApp> installedPhoneAppList = new Vector<LocalApp>();
				Vector<LocalApp> installedSdcardAppList = new Vector<LocalApp>();
				for (PackageInfo packageInfo : infos) {

					// 去掉安装的kuaiwan
					if (packageInfo.packageName.equals(Config.currentContext
							.getPackageName())) {
						continue;
					}
					
					// Stays 0 if the reflective read below fails, and 0 does not exclude the app.
					Integer installLocation=0;
					
					// installLocation 通过反射读取
					try {
						Class packageInfoClass = packageInfo.getClass();
						installLocation=(Integer) packageInfoClass.getDeclaredField("installLocation").get(packageInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 判断是否是非系统软件，且不是仅限内部存储安装
					if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) && installLocation!=1) {
						LocalApp appInfo = new LocalApp();
						appInfo.appName = packageInfo.applicationInfo
								.loadLabel(getPackageManager()).toString();
						appInfo.icon = packageInfo.applicationInfo
								.loadIcon(getPackageManager());
						// FLAG_EXTERNAL_STORAGE alone decides which of the two lists the app
						// joins.
						appInfo.locationSDSard = (packageInfo.applicationInfo
								.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
						appInfo.packageName=packageInfo.packageName;
				
						// The size shown is the length of the APK at publicSourceDir, formatted by
						// FileUtils.
						File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
						appInfo.apkSize = FileUtils.formateFileSize(apkFile.length());
						
						if (appInfo.locationSDSard) {
							installedSdcardAppList.add(appInfo);
						} else {
							installedPhoneAppList.add(appInfo);
						}
					}
				}
				
				// Both lists are sorted with StringComparator before being handed over, so the
				// adapter receives them already ordered.
				Collections.sort(installedPhoneAppList, new StringComparator());
				Collections.sort(installedSdcardAppList, new StringComparator());
				HashMap<Integer, Vector<LocalApp>> localAppMap=new HashMap<Integer, Vector<LocalApp>>();
				localAppMap.put(locationPhone, installedPhoneAppList);
				localAppMap.put(locationSdcard, installedSdcardAppList);
				LogUtil.i("initInstalledAppList", "in phone size="+installedPhoneAppList.size());
				LogUtil.i("initInstalledAppList", "in sdcard size="+installedSdcardAppList.size());
				
				// The map is the only data passed to the main thread; the vectors are not touched
				// by this thread after sending.
				Message msg = mHandler.obtainMessage();
				msg.obj=localAppMap;
				mHandler.sendMessage(msg);
			}

		}.start();
	}
	
	/**
	 * 显示系统应用程序详细信息,如果是API 9 以上的跳转到新的Intent
	 * android.settings.APPLICATION_DETAILS_SETTINGS, 并且采用Scheme传递参数
	 * API 8跳转到原Intent,采用extra传递参数
	 * @param packageName
	 */
	public void showInstalledAppDetails(String packageName) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
			intent.setAction(INTENT_ACTION_VERSION9);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else { // 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）
			// 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
			final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_VERSION8
					: APP_PKG_NAME_VERSION7);
			intent.setAction(INTENT_ACTION_BEFORE_VERSION9);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is reported as not handled and never reaches super.onKeyDown, so this
		// activity's default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
