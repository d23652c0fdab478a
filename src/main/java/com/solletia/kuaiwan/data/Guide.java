/*
 * Holds one game guide together with the fields of its game, and turns it into an Asset so that
 * game can be handled like any other. readTimes reads 1000 until setGuideInfos succeeds.
 */
package com.solletia.kuaiwan.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Guide  implements Serializable{
	public String guideId;
	public String guideUrl = "";
	public String updateTime = "";
	public String createTime = "";
	public int appId = 0;
	public String icon_url = "";
	public int readTimes = 1000;
	public String title;
	public String appName;

	public String appSize;
	public String httpUrl;
	public String p2pUrl;
	public String packageName;
	public int versionCode;
	public String game_class = "";


	/**
	 * guideId comes from "id", while the game's id comes from "game_id"; keys are read in order
	 * and the first bad key stops reading.
	 */
	public void setGuideInfos(JSONObject obj){

		try {
			guideId = obj.getString("id");
			guideUrl = obj.getString("url");
			updateTime = obj.getString("update_time");
			createTime = obj.getString("create_time");
			appId = obj.getInt("game_id");
			icon_url = obj.getString("icon_img");
			readTimes = obj.getInt("read_times");
			title= obj.getString("title");
			appName= obj.getString("name");

			appSize= obj.getString("size");
			httpUrl= obj.getString("http_url");
			p2pUrl= obj.getString("p2p_url");
			packageName= obj.getString("package_name");
			versionCode = obj.getInt("version_code");
			game_class = obj.getString("game_class");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The guide's game as an Asset: its id (appId, not guideId), package, version and class.
	 */
	public Asset toAsset() {
		Asset app = new Asset();
		app.appId = appId;
		app.pkgName = packageName;
		app.versionCode = versionCode;
		app.game_class = game_class;

		return app;
	}
	


}
