/*
 * Holds one album's detail header read from a JSON object; the JSON constructor sets only the
 * scalar fields and leaves games null.
 */
package com.solletia.kuaiwan.data;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumItem {
	public String update_time;
	public String description;
	public	int total;
	public String img;
	public String name;
	public String slug;
	public ArrayList<Asset> games;
	public AlbumItem(){};
	public AlbumItem(JSONObject obj){
		// Reading stops at the first bad key, and the fields after it keep their defaults.
		try {
			update_time = obj.getString("update_time");
			description = obj.getString("description");
			total = obj.getInt("total");
			img = obj.getString("img");
			name = obj.getString("name");
			slug = obj.getString("slug");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
}
