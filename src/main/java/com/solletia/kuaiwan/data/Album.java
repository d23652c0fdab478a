/*
 * Holds one album's summary, either empty or read from a JSON object by the second constructor.
 */
package com.solletia.kuaiwan.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Album implements Serializable{
	private static final long serialVersionUID = -745431562531431739L;
	public String create_time;
	public String description;
	public	int game_count;
	public String img;
	public String name;
	public String slug;
	public Album(){};
	public Album(JSONObject obj){
		// Keys are read in order; the first missing or mistyped key stops reading, leaving that
		// field and later ones at defaults, and the error is only printed.
		try {
			create_time = obj.getString("create_time");
			description = obj.getString("description");
			game_count = obj.getInt("game_count");
			img = obj.getString("img");
			name = obj.getString("name");
			slug = obj.getString("slug");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
}
