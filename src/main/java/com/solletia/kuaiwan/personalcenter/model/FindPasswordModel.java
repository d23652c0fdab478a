/*
 * Extends the ok and reason parse with username, user_id and reset_verify, all read from the
 * reply's data object.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class FindPasswordModel extends BaseModel {
	
	public String username;
	public String user_id;
	public String reset_verify;
	
	public FindPasswordModel() {
		super();
	}

	public FindPasswordModel(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				// Reads go in order, so a missing key stops parsing and leaves every later field
				// null.
				JSONObject obj = jsObj.getJSONObject("data");
				username = obj.getString("username");
				user_id = obj.getString("user_id");
				reset_verify = obj.getString("reset_verify");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
