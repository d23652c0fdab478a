/*
 * Parses a successful reply's data object into the request token, key, expiry tick, user id, nick,
 * authentication flag and online token. It then copies the online token into TempConstants, where
 * SharepreferanceUtil takes request_key from the stored model.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class LoginHardModel extends BaseModel {

	public String request_token;
	public String request_key;
	public int expire_tick;
	public String user_id;
	public String nick;
	public boolean is_authenticated;
	public String online_token;

	public LoginHardModel() {
		super();
	}

	public LoginHardModel(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				JSONObject obj = jsObj.getJSONObject("data");
				request_token = obj.getString("request_token");
				request_key = obj.getString("request_key");
				expire_tick = obj.getInt("expire_tick");
				user_id = obj.getString("user_id");
				is_authenticated = obj.getBoolean("is_authenticated");
				nick = obj.getString("nick");
				online_token = obj.getString("online_token");
				// This line is reached only if every read above succeeded, so a failed parse
				// leaves the shared token unchanged.
				TempConstants.online_token = online_token;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
