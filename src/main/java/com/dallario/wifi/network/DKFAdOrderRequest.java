/*
 * Asks the ad-management server for an ad to display in an ad space of a given size. It sends
 * application and terminal codes plus the device, location and cell data from StateCache.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DKFAdOrderRequest extends HttpPostRequest {

	String adSpaceCode;

	/**
	 * Width and height are kept as strings and posted unchanged, so callers choose their format.
	 */
	String adWidth;
	String adHeight;

	public DKFAdOrderRequest(StateCache cache,String adSpaceCode , String adWidth ,String adHeight) {
		super(cache);
		this.adSpaceCode = adSpaceCode;
		this.adWidth = adWidth;
		this.adHeight = adHeight;
	}

	@Override
	protected void prepareParames(ArrayList<NameValuePair> params) {
		// Application and terminal codes travel as plain form fields, since this request builds no
		// signature.
		params.add(new BasicNameValuePair("applicationCode", cache.getApplicationCode()));
		params.add(new BasicNameValuePair("terminalCode", cache.getTermCode()));
		params.add(new BasicNameValuePair("adSpaceCode",adSpaceCode));
		params.add(new BasicNameValuePair("adWidth", adWidth));
		params.add(new BasicNameValuePair("adHeight", adHeight));
		params.add(new BasicNameValuePair("longitude", cache.getLongitude() + ""));
		params.add(new BasicNameValuePair("latitude", cache.getLatitude() + ""));
		params.add(new BasicNameValuePair("imei", cache.getImei()));
		params.add(new BasicNameValuePair("mac", cache.getMacAddress()));
		params.add(new BasicNameValuePair("mcc", cache.getMcc()));
		params.add(new BasicNameValuePair("mnc", cache.getMnc()));
		params.add(new BasicNameValuePair("lac", cache.getLac() + ""));
		params.add(new BasicNameValuePair("cid", cache.getCid() + ""));

		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
	}

	/**
	 * No signature is built; the method returns null.
	 */
	@Override
	protected String getSignature(String reqTime) {
		return null;
	}

	@Override
	protected String getServerName() {
		return cache.getAdManagerUrl();
	}

	@Override
	public String getSubUrl() {
		return "/adservice/service/foreign/AdDisplayServlet";
	}

}
