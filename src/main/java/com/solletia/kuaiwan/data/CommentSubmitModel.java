/*
 * Parses a comment-submit response, letting BaseModel read the common part first.
 */
package com.solletia.kuaiwan.data;

import com.solletia.kuaiwan.personalcenter.model.BaseModel;

import org.json.JSONObject;

public class CommentSubmitModel extends BaseModel{
    public String time;
    
    public CommentSubmitModel(){};
    public CommentSubmitModel(JSONObject jsObj){
    	super(jsObj);
        try{
          // The data.time key is read only when the base parse set ok, otherwise time stays null.
          if(ok)  time = jsObj.getJSONObject("data").getString("time");
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
}
