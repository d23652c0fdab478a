/*
 * Parses the ok flag and reason shared by the server's JSON replies and keeps the raw JSON text
 * for toString.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class BaseModel {
	private String toString;

	public boolean ok;
	public String reason;

	public BaseModel() {
		super();
	}

	public BaseModel(JSONObject jsObj) {
		toString = jsObj.toString();
		// A missing ok key also skips reason, leaving ok false and reason null.
		try {
			ok = jsObj.getBoolean("ok");
			reason = jsObj.getString("reason");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return toString;
	}
	
}
