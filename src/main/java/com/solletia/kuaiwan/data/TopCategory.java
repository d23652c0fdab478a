/*
 * Holds one top-list category and passes any JSONException to the caller, so no partly filled
 * object is returned.
 */
package com.solletia.kuaiwan.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TopCategory {

	public String id;
	public String name;
	public String icon_url;
	public TopCategory(JSONObject obj) throws JSONException{
		 id = obj.getString("top_id");
		 name = obj.getString("name");
		 icon_url = obj.getString("icon_url");
	}
  
}
