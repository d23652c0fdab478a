/*
 * Reports a card status and an error message to the card-management server, using the card code
 * and the location and cell data from StateCache.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;
import com.dallario.wifi.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DKFAccountStatusRequest extends DKFDependentRequest {

	/**
	 * Both values are fixed at construction and posted as cardStatus and errMsg.
	 */
	int status;
	String error;

	public DKFAccountStatusRequest(StateCache cache, int status, String error) {
		super(cache);
		this.status = status;
		this.error = error;
	}

	@Override
	public String getSubUrl() {
		return "/cardmanage/service/foreign/AccountStatusServlet";
	}

	@Override
	protected void prepareParames(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("cardCode", cache.getCardCode()));
		// The int status becomes its decimal text, so 3 gives "3".
		params.add(new BasicNameValuePair("cardStatus", status + ""));
		// Unlike the open request, bLocator here comes from the cache.
		params.add(new BasicNameValuePair("bLocator", cache.getbLocator()));
		params.add(new BasicNameValuePair("longitude", cache.getLongitude() + ""));

		params.add(new BasicNameValuePair("latitude", cache.getLatitude() + ""));
		params.add(new BasicNameValuePair("mcc", cache.getMcc()));
		params.add(new BasicNameValuePair("mnc", cache.getMnc()));
		params.add(new BasicNameValuePair("lac", cache.getLac() + ""));

		params.add(new BasicNameValuePair("cid", cache.getCid() + ""));
		params.add(new BasicNameValuePair("errMsg", error));
		params.add(new BasicNameValuePair("ip", cache.getWifiIPAddress()));
		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
	}

	@Override
	protected String getSignature(String reqTime) {
		final StringBuilder sb = new StringBuilder();
		// This is the only signature built from the card code: card code+request time+client
		// secret, joined by '+' (for example k9+100+s) and then hashed. Company and application
		// codes are left out.
		sb.append(cache.getCardCode()).append("+");
		sb.append(reqTime).append("+");
		sb.append(cache.getClientSecret());

		final String signature = Utils.getMD5Str(sb.toString());
		return signature;
	}

	@Override
	protected String getServerName() {
		return cache.getCardManagerUrl();
	}
}
