/*
 * Process-wide singleton over named, private SharedPreferences files. One file maps URL strings to
 * MD5 strings, and another holds boolean settings keyed by the public constants. Each method looks
 * its file up by name through the context captured on first construction. Writes use commit(),
 * which is synchronous, so each put or remove returns whether the change was persisted.
 */
package com.solletia.kuaiwan.store;

import android.content.Context;
import android.content.SharedPreferences;

public class KuaiWanPrefs {
	
	//URL MD5 VALUE PREFS
	private final String URL_MD5_VALUE = "url_value_prefs";
	//KuaiWanSetting
	private final String SETTIINGS  = "settings_prefs";
	//Notifier prefs
	private final String NOTIFIERS  = "notifier_prefs";
	
	
	public static final String SETTING_AUTO_CLEAN_CACHE = "auto_clean_cache";
	public static final String SETTING_NOTIFIER_APP_UPDATE = "notifier_app_update";
	public static final String SETTING_FIRST_ENTER = "first_enter_setting_page";
	public static final String NOTIFIER_TO_UPGRADE = "to_upgrade";
	public static final String NOTIFIER_TO_DOWNLOAD = "to_download";
	public static final String SETTING_ONLY_WIFI_DOWNLOAD = "only_wifi_download";
	public static final String SETTING_APP_FILTER = "app_filter";
	public static final String SETTING_LOAD_APP_ICON = "load_app_icon";
	public static final String SETTING_LOAD_APP_SHOTSCREEN = "load_app_shotscreen";
	public static final String SETTING_HELP_FLAG = "had_showed_help";
	
	private Context mContext;
	private static KuaiWanPrefs mInstance = null;
	private static Object syncObject = new Object();
	
	private KuaiWanPrefs(Context ctx){
		
		mContext = ctx;
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed on later calls are ignored. The
	 * lock on syncObject stops two threads from both building an instance on the first call.
	 */
	public static KuaiWanPrefs getInstance(Context ctx){
		synchronized(KuaiWanPrefs.syncObject){
			if(null != mInstance)
				return mInstance;
			else{ 
				mInstance = new KuaiWanPrefs(ctx);
			
			}
		}
		return mInstance;
	}
	
	
	public boolean putUrlMD5Value(String url , String MD5Value){
		boolean result = false;
		SharedPreferences mPrefs = mContext.getSharedPreferences(URL_MD5_VALUE,
                Context.MODE_PRIVATE);
		// A null MD5Value stores a removal in SharedPreferences, so a later getMD5ValueByUrl for
		// that URL returns null.
		result = mPrefs.edit().putString(url, MD5Value).commit();
		return result;
	}
	
	public String getMD5ValueByUrl(String url){
		String value = null;
		SharedPreferences mPrefs = mContext.getSharedPreferences(URL_MD5_VALUE,
                Context.MODE_PRIVATE);
		value = mPrefs.getString(url, null);
		return value;
	}
	
	/**
	 * Returns false both when the key was never stored and when the commit fails, so callers
	 * cannot tell the two apart.
	 */
	public boolean removeUrlByKey(String key){
		boolean result =false;
		SharedPreferences mPrefs = mContext.getSharedPreferences(URL_MD5_VALUE,
                Context.MODE_PRIVATE);
		if(mPrefs.contains(key)){
			result = mPrefs.edit().remove(key).commit();
		}
		return result;
	}
	public boolean putBooleanValueForSetting(String Key ,boolean value){
		boolean result = false;
		SharedPreferences mPrefs = mContext.getSharedPreferences(SETTIINGS,
                Context.MODE_PRIVATE);
		result = mPrefs.edit().putBoolean(Key, value).commit();
		return result;
	
	}
	/**
	 * Four keys default to true when never written: icon loading, screenshot loading, Wi-Fi-only
	 * download and update notification. Every other key defaults to false. For example, on a fresh
	 * install SETTING_ONLY_WIFI_DOWNLOAD reads true and SETTING_AUTO_CLEAN_CACHE reads false. A
	 * null Key throws at Key.equals, which the catch swallows, returning false.
	 */
	public boolean getBooleanValueForSetting(String Key){
		boolean result = false ;
		try{
			SharedPreferences mPrefs = mContext.getSharedPreferences(SETTIINGS,
	                Context.MODE_PRIVATE);
			if(Key.equals(SETTING_LOAD_APP_ICON) ||Key.equals(SETTING_LOAD_APP_SHOTSCREEN) || Key.equals(SETTING_ONLY_WIFI_DOWNLOAD) || Key.equals(SETTING_NOTIFIER_APP_UPDATE)){
				result = mPrefs.getBoolean(Key, true);
			}else{
				result = mPrefs.getBoolean(Key, false);
			}
		}catch(Exception e){
			
		}
		return result;
	}
	
	public String getDeviceName(){
		return null;
	}
	public String getDeviceSolution(){
		return null;
	}
	public String getDeviceOsVersion(){
		return null;
	}
	
}
