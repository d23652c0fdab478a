/*
 * Reads username from the data object once BaseModel reports ok. A missing data object or key
 * leaves it null.
 */
package com.solletia.kuaiwan.personalcenter.model;

import org.json.JSONObject;

public class GenerateAccountModel extends BaseModel {

	public String username;

	public GenerateAccountModel() {
		super();
	}

	public GenerateAccountModel(JSONObject jsObj) {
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
