/*
 * Builds the account SMS POST for the card-management server, sending the cached phone number. Its
 * form and signature match DKFAccountWhiteRequest, which differs only in path and server.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;
import com.dallario.wifi.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DKFAccountSMSRequest extends HttpPostRequest {

	public DKFAccountSMSRequest(StateCache cache) {
		super(cache);
	}

	@Override
	protected void prepareParames(ArrayList<NameValuePair> params) {
		// phoneNumber is always added, even when the cache returns null.
		params.add(new BasicNameValuePair("phoneNumber", cache.getPhoneNumber()));
		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
	}

	@Override
	protected String getSignature(String reqTime) {
		final StringBuilder sb = new StringBuilder();
		// Signs company code+application code+request time+client secret, joined by '+' and
		// hashed.
		sb.append(cache.getCompanyCode()).append("+");
		sb.append(cache.getApplicationCode()).append("+");
		sb.append(reqTime).append("+");
		sb.append(cache.getClientSecret());

		final String signature = Utils.getMD5Str(sb.toString());
		return signature;
	}

	@Override
	public String getSubUrl() {
		return "/cardmanage/service/foreign/AccountSMSServlet";
	}

	@Override
	protected String getServerName() {
		return cache.getCardManagerUrl();
	}
}
