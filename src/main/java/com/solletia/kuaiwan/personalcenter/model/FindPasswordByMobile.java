/*
 * Reads username from the reply's data object only after BaseModel has set ok to true. A parse
 * failure is printed and leaves username null.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class FindPasswordByMobile extends BaseModel {

	public String username;

	public FindPasswordByMobile() {
		super();
	}

	public FindPasswordByMobile(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				JSONObject obj = jsObj.getJSONObject("data");
				username = obj.getString("username");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
