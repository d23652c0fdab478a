/*
 * A Serializable reply model that adds date, time and two description strings to the ok and reason
 * parsed by BaseModel.
 */
package com.solletia.kuaiwan.personalcenter.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RecoderModel extends BaseModel implements Serializable {

	private static final long serialVersionUID = 329198164446056987L;
	public String date;
	public String time;
	public String desc;
	public String desc2;
    
	
	
	public RecoderModel() {
		super();
	}

	public RecoderModel(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				// When ok is true, a missing or non-object data value throws here and is printed,
				// not rethrown.
				jsObj.getJSONObject("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
