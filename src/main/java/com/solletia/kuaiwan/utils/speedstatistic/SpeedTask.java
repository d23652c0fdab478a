/*
 * Holds the mutable speed record of one download, which SpeedStatistic fills in and then turns
 * into a JSON object for upload.
 */
package com.solletia.kuaiwan.utils.speedstatistic;

import com.solletia.kuaiwan.data.DownloadApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTask {
	public String taskId;
	public int appId;
	public int avgSpeed;
	public long connectionTime;
	public ArrayList<Long> noSpeedTimeStart = new ArrayList<Long>();
	public ArrayList<Long> noSpeedTimeEnd = new ArrayList<Long>();
	public long connectionTimeStart;
	public long downloadSize;
	public DownloadApp app;
	
	public void addNoSpeedTime() {
		// A stall is opened here only if none has ever been recorded.
		if (noSpeedTimeStart.size() == 0) {
			noSpeedTimeStart.add(System.currentTimeMillis());
		}
	}

	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			jsonObject.put("appId", appId);
			jsonObject.put("connectionTime", connectionTime);
			jsonObject.put("avgSpeed", avgSpeed);
			JSONArray jsonArray = new JSONArray();
			// Looping over the end list leaves out a stall that is still open, and each start/end
			// pair becomes its length in milliseconds.
			for (int i = 0; i < noSpeedTimeEnd.size(); i++) {
				long timeStart = noSpeedTimeStart.get(i);
				long timeEnd = noSpeedTimeEnd.get(i);
				jsonArray.put((timeEnd - timeStart));
			}
			jsonObject.put("noSpeedTime", jsonArray);
		} catch (JSONException e) {
			// On a JSONException, the partly filled object is still returned.
			e.printStackTrace();
		}
		return jsonObject;
	}
}
