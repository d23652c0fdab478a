/*
 * Parses the response body into an NJsonObject; when parsing throws JSONException, jsonResult
 * stays null, which KWHttpHandler reports as a parse error.
 */
package com.solletia.kuaiwan.net;

import com.solletia.kuaiwan.flash.NJsonObject;

import org.json.JSONException;

/**
 * 快玩http相应
 */
public class KWHttpResponse {

	public NJsonObject jsonResult;
	
	public KWHttpResponse(String result){
		try {
			jsonResult = new NJsonObject(result);
		} catch (JSONException e) {
			jsonResult = null;
		}
	}
}
