/*
 * Describes one game and is filled in stages by setters that each copy a different subset of keys
 * from an NJsonObject, so list, detail and download screens can fill the same object. Fields a
 * setter does not touch keep their earlier values or the empty-string defaults. The screenshot and
 * permission lists only grow, so calling a detail setter twice on one object duplicates their
 * entries. state starts at 0 and is copied into DownloadApp.
 */
package com.solletia.kuaiwan.data;

import com.solletia.kuaiwan.flash.NJsonObject;
import com.solletia.kuaiwan.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Asset implements Serializable {
	public int _id;
	public int appId;
	public String appName = "";
	public String size = "";
	public String game_class = "";
	public String zip_extract_path = "";
	public String httpUrl = "";
	public String p2pUrl = "";
	public String bigIconUrl = "";
	public String iconUrl = "";
	public String pkgName = "";
	public int versionCode;
	public String versionName = "";
	public boolean has_ad;
	public String description = "";
	public String category = "";
	public int rating = 0;
	public String author = "";
	public String language = "";
	public String create_time = "";
	public ArrayList<String> app_preview_img_urls = new ArrayList<String>();
	public ArrayList<String> app_permissions = new ArrayList<String>();
	
	/**
	 * Copied as-is by new DownloadApp(Asset); none of the setters here change it.
	 */
	public int state = 0;

	private final static String TAG = "Asset";

	/**
	 * Sets only id, name and the big icon, leaving iconUrl untouched.
	 */
	public void setSpecialRecommendGameInfos(NJsonObject obj) {
		appId = obj.getInt("id");
		appName = obj.getString("name");
		bigIconUrl = obj.getString("icon_img");
	}

	/**
	 * Fills the fields needed to list and download a game, but not httpUrl, category or the lists.
	 */
	public void setRecommendGameInfos(NJsonObject obj) {
		appId = obj.getInt("id");
		appName = obj.getString("name");
		iconUrl = obj.getString("icon_img");
		size = obj.getString("size");
		game_class = obj.getString("game_class");
		// The cast truncates toward zero, so a rating of 4.7 is stored as 4.
		rating = (int) obj.getDouble("rating");
		p2pUrl = obj.getString("p2p_url");
		versionName = obj.getString("version_name");
		versionCode = obj.getInt("version_code");
		pkgName = obj.getString("package_name");
		// Read with getString here but with optString in setGameAllInfos.
		zip_extract_path = obj.getString("zip_extract_path");
		has_ad = obj.optBoolean("has_ad");

	}

	/**
	 * Adds the detail-page fields to an object already filled by a list setter; name, icon and
	 * download fields are left as they were.
	 */
	public void setGameDetailInfo(NJsonObject obj) {

		// A JSONException from an array read stops the method, so the lists may be only partly
		// filled and later fields such as description keep their old values.
		try {

			appId = obj.getInt("id");
			category = obj.getString("category");
			language = obj.getString("language");

			create_time = obj.getString("create_time");

			JSONArray pre_arr = obj.getJSONArray("shot_imgs");
			int pre_arr_length = pre_arr.length();
			for (int i = 0; i < pre_arr_length; i++) {
				String screenShotUrl = pre_arr.getString(i);
				app_preview_img_urls.add(screenShotUrl);
				LogUtil.i(TAG, "Asset(NJsonObject obj)", "pre_imag_url = "
						+ screenShotUrl);

			}

			description = obj.getString("description");
			// app_permissions
			JSONArray permission_arr = obj.getJSONArray("permissions");
			int permission_arr_length = permission_arr.length();
			for (int i = 0; i < permission_arr_length; i++) {
				String permission = permission_arr.getString(i);
				app_permissions.add(permission);
				LogUtil.d(TAG, "Asset(NJsonObject obj)", "app_permission = "
						+ permission);
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same keys as setSpecialRecommendGameInfos, but the icon goes to iconUrl instead of
	 * bigIconUrl.
	 */
	public void setRelativeRecommendGameInfos(NJsonObject obj) {

		appId = obj.getInt("id");
		appName = obj.getString("name");
		iconUrl = obj.getString("icon_img");
	}

	/**
	 * Combines the list and detail keys in one pass, including httpUrl, which no other setter here
	 * reads.
	 */
	public void setGameAllInfos(NJsonObject obj) {
		try {

			appId = obj.getInt("id");
			appName = obj.getString("name");
			size = obj.getString("size");
			
			// Truncated to an int as in setRecommendGameInfos.
			rating = (int) obj.getDouble("rating");
			

			iconUrl = obj.getString("icon_img");
			httpUrl = obj.getString("http_url");
			p2pUrl = obj.getString("p2p_url");
			pkgName = obj.getString("package_name");
			versionName = obj.getString("version_name");
			versionCode = obj.getInt("version_code");
			game_class = obj.getString("game_class");
			zip_extract_path = obj.optString("zip_extract_path");
			has_ad = obj.optBoolean("has_ad");
			category = obj.getString("category");
			language = obj.getString("language");
			create_time = obj.getString("create_time");
			
			JSONArray pre_arr = obj.getJSONArray("shot_imgs");
			int pre_arr_length = pre_arr.length();
			for (int i = 0; i < pre_arr_length; i++) {
				String screenShotUrl = pre_arr.getString(i);
				app_preview_img_urls.add(screenShotUrl);
				LogUtil.i(TAG, "Asset(NJsonObject obj)", "pre_imag_url = "
						+ screenShotUrl);

			}

			description = obj.getString("description");
			// app_permissions
			JSONArray permission_arr = obj.getJSONArray("permissions");
			int permission_arr_length = permission_arr.length();
			for (int i = 0; i < permission_arr_length; i++) {
				String permission = permission_arr.getString(i);
				app_permissions.add(permission);
				LogUtil.d(TAG, "Asset(NJsonObject obj)", "app_permission = "
						+ permission);
			}

						
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
