/*
 * Builds the account-open POST for the card-management server. prepareParames fills the form from
 * the device, location and cell data in StateCache. getSignature signs the request using the
 * request time supplied by the caller.
 */
package com.dallario.wifi.network;

import com.dallario.wifi.StateCache;
import com.dallario.wifi.Utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DKFAccountOpenRequest extends DKFDependentRequest {

	public DKFAccountOpenRequest(StateCache cache) {
		super(cache);
	}

	@Override
	public String getSubUrl() {
		return "/cardmanage/service/foreign/AccountOpenServlet";
	}

	@Override
	protected void prepareParames(ArrayList<NameValuePair> params) {
		params.add(new BasicNameValuePair("imei", cache.getImei()));
		params.add(new BasicNameValuePair("imsi", cache.getImsi()));
		params.add(new BasicNameValuePair("mac", cache.getMacAddress()));
		params.add(new BasicNameValuePair("termCode", cache.getTermCode()));
		// bLocator is always sent empty here, unlike the status request, which reads it from the
		// cache.
		params.add(new BasicNameValuePair("bLocator", ""));
		params.add(new BasicNameValuePair("longitude", cache.getLongitude() + ""));
		params.add(new BasicNameValuePair("latitude", cache.getLatitude() + ""));
		params.add(new BasicNameValuePair("mcc", cache.getMcc()));
		params.add(new BasicNameValuePair("mnc", cache.getMnc()));
		params.add(new BasicNameValuePair("lac", cache.getLac() + ""));
		params.add(new BasicNameValuePair("cid", cache.getCid() + ""));
		params.add(new BasicNameValuePair("ip", cache.getWifiIPAddress()));
		params.add(new BasicNameValuePair("bType", cache.getOpenCardType() + ""));
		String cardCode = cache.getCardCode();
		params.add(new BasicNameValuePair("cardCode", cardCode));
		// memId is added only when the cache holds one, while cardCode is sent even if it is null.
		String memId = cache.getOpenCardMemberId();
		if (memId != null) {
			params.add(new BasicNameValuePair("memId", memId));
		}
		params.add(new BasicNameValuePair("bVersion", "3.0.0.1"));
	}

	@Override
	protected String getSignature(String reqTime) {
		final StringBuilder sb = new StringBuilder();
		// Joins company code, application code, term code, request time and client secret with
		// '+', for example c1+a2+t3+100+s, then hashes the string with Utils.getMD5Str. The term
		// code makes this signature differ from the register and SMS signatures.
		sb.append(cache.getCompanyCode()).append("+");
		sb.append(cache.getApplicationCode()).append("+");
		sb.append(cache.getTermCode()).append("+");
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
