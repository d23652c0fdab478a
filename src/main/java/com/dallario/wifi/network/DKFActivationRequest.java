/*
 * Builds the activation POST sent to the server from getActivateUrl, carrying device identifiers,
 * user agent, phone number and Wi-Fi IP from StateCache.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;
import com.dallario.wifi.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The class is package-private, so only code in com.dallario.wifi.network can create it.
 */
class DKFActivationRequest extends HttpPostRequest {

	protected DKFActivationRequest(StateCache cache) {
		super(cache);

	}

	@Override
	public String getSubUrl() {
		return "/cardmanage/service/foreign/AcountActivationServlet";
	}

	@Override
	protected void prepareParames(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("imei", cache.getImei()));
		params.add(new BasicNameValuePair("imsi", cache.getImsi()));
		params.add(new BasicNameValuePair("ua", cache.getUserAgent()));
		params.add(new BasicNameValuePair("mac", cache.getMacAddress()));
		params.add(new BasicNameValuePair("bLocator", ""));
		// The phone number goes out under the key phoneCode, not phoneNumber as in the other
		// requests.
		params.add(new BasicNameValuePair("phoneCode", cache.getPhoneNumber()));
		params.add(new BasicNameValuePair("ip", cache.getWifiIPAddress()));
		// clientOS and bVersion are fixed values, and bLocator is always empty.
		params.add(new BasicNameValuePair("clientOS", "1"));
		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
	}

	@Override
	protected String getSignature(String reqTime) {
		final StringBuilder signatureSb = new StringBuilder();
		// The signature is company code+application code+request time+client secret, joined by '+'
		// and hashed.
		signatureSb.append(cache.getCompanyCode()).append("+");
		signatureSb.append(cache.getApplicationCode()).append("+");
		signatureSb.append(reqTime).append("+");
		signatureSb.append(cache.getClientSecret());

		final String signature = Utils.getMD5Str(signatureSb.toString());
		return signature;
	}

	@Override
	protected String getServerName() {
		return cache.getActivateUrl();
	}
}
