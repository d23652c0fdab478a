/*
 * Parses msg, online token, user id, authentication flag and nick from the data object of a
 * successful reply. It then replaces the shared online token in TempConstants.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class LogoutAndLoginHard extends BaseModel {

	public String msg;
	public String online_token;
	public String user_id;
	public boolean is_authenticated;
	public String nick;

	public LogoutAndLoginHard() {
		super();
	}

	public LogoutAndLoginHard(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				JSONObject obj = jsObj.getJSONObject("data");
				msg = obj.getString("msg");
				online_token = obj.getString("online_token");
				user_id = obj.getString("user_id");
				is_authenticated = obj.getBoolean("is_authenticated");
				nick = obj.getString("nick");
				// This line runs only after all five reads succeed; a failed read keeps the
				// earlier token.
				TempConstants.online_token = online_token;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
