/*
 * A JSONObject whose getters return a default instead of throwing when a key is missing or has the
 * wrong type: "", 0, false, an empty JSONArray or an empty NJsonObject. Nested objects come back
 * as NJsonObject, re-parsed from their text, so chained lookups such as
 * getJSONObject("data").getString(...) stay lenient at every level.
 */
package com.solletia.kuaiwan.flash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NJsonObject extends JSONObject {
	public NJsonObject(String json) throws JSONException {
		super(json);
	}

	/**
	 * Copies the given object by serializing it and parsing the text again.
	 */
	public NJsonObject(JSONObject jsonOBJ) throws JSONException {
		super(jsonOBJ.toString());
	}

	public NJsonObject() {

	}

	/**
	 * Any exception from the parent getter is swallowed, so a missing key and a wrong type both
	 * give the default.
	 */
	public String getString(String key) {
		String result = "";
		try {
			result = super.getString(key);
		} catch (Exception e) {
		}
		return result;
	}

	public int getInt(String key) {
		int result = 0;
		try {
			result = super.getInt(key);
		} catch (Exception e) {
		}
		return result;
	}

	public double getDouble(String key) {
		double result = 0;
		try {
			result = super.getDouble(key);
		} catch (Exception e) {
		}
		return result;
	}

	public long getLong(String key) {
		long result = 0;
		try {
			result = super.getLong(key);
		} catch (Exception e) {
		}
		return result;
	}

	public boolean getBoolean(String key) {
		boolean result = false;
		try {
			result = super.getBoolean(key);
		} catch (Exception e) {
		}
		return result;
	}

	public JSONArray getJSONArray(String key) throws JSONException {
		try {
			return super.getJSONArray(key);
		} catch (Exception e) {
			return new JSONArray();
		}
	}

	/**
	 * Re-parsing the nested object's toString turns it into an NJsonObject. Any failure returns an
	 * empty NJsonObject rather than null.
	 */
	public NJsonObject getJSONObject(String key) throws JSONException {
		try {
			JSONObject obj = super.getJSONObject(key);
			String str = obj.toString();
			return new NJsonObject(str);
		} catch (Exception e) {
			return new NJsonObject();
		}

	}

}
