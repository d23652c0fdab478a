/*
 * Holds one user comment read from a JSON object.
 */
package com.solletia.kuaiwan.data;

import com.solletia.kuaiwan.utils.LogUtil;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment implements Serializable{
	public String id;
	public String author;
	public String device_name;
	public String time;
	public String content;
    public int rating;
    
	public Comment(){};
	public Comment(JSONObject obj){
		try {
			// Logs every key name of the incoming object at warn level before any field is read.
			JSONArray arr = obj.names();
			for(int i = 0; i < arr.length(); i++)
			{
				String tmp = (String) arr.get(i);
				LogUtil.w("Comment", "Comment(JSONObject obj)", "name = " + tmp);
			}
			id = obj.getString("id");
			author = obj.getString("author");
			device_name = obj.getString("device_name");
			time = obj.getString("time");
			content = obj.getString("content");
			// Truncated, so 3.5 becomes 3.
			rating = (int) obj.getDouble("rating");
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	@Override
    public String toString(){
    	return "author="+author +",device_name="+device_name
    			+",content="+content+",rating="+rating;
    }
}
