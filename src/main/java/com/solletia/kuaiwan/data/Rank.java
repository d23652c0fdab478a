/*
 * Holds one ranking list's id, title, icon and description read from JSON.
 */
package com.solletia.kuaiwan.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Rank {
	public String id;
	public String title = "";
	public String iconUrl = "";
	public String description = "";
	
	public Rank(){
		
	}
	
public Rank(JSONObject obj){
		try {
			 id = obj.getString("id");
			 // The JSON key "name" becomes title and "icon_img" becomes iconUrl; fields after a
			 // bad key keep their "" defaults.
			 title = obj.getString("name");
			 iconUrl = obj.getString("icon_img");
			 description = obj.getString("description");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
