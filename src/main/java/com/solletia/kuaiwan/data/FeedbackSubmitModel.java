/*
 * Parses a feedback-submit response, letting BaseModel read the common part first.
 */
package com.solletia.kuaiwan.data;

import com.solletia.kuaiwan.personalcenter.model.BaseModel;

import org.json.JSONObject;

public class FeedbackSubmitModel  extends BaseModel{
    public String time;
    
    public FeedbackSubmitModel(){};
    public FeedbackSubmitModel(JSONObject jsObj){
    	super(jsObj);
        try{
          // The data.time key is read only when the base parse set ok; a failure only prints the
          // exception.
          if(ok)  time = jsObj.getJSONObject("data").getString("time");
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
}
