/*
 * Collects download-speed measurements for each active download, keyed by the download's hash, in
 * one lazily created shared instance. add starts a SpeedTask that snapshots the current size and
 * start time. Each update pass feeds fresh DownloadApp snapshots to updateTask, which refines the
 * average speed, the time to first data and the stall intervals. submit serialises every tracked
 * task into one JSON array and hands it to the adapter's uploadSpeedInfo. Entries stay in the map
 * until remove is called.
 */
package com.solletia.kuaiwan.utils.speedstatistic;

import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.data.DownloadApp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

public class SpeedStatistic {
	private HashMap<String, SpeedTask> mHashMap = new HashMap<String, SpeedTask>();
	
	private  static SpeedStatistic mSpeedStatistic;

	private SpeedStatistic() {
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SpeedStatistic getInstance(){
		if(mSpeedStatistic == null){
			mSpeedStatistic = new SpeedStatistic();
		}
		return mSpeedStatistic;
	}
	
	public void add(DownloadApp app){
		SpeedTask task = new SpeedTask();
		task.taskId = UUID.randomUUID().toString();
		task.appId = app.appId;
		task.app = app;
		task.downloadSize = app.currentSize;
		task.connectionTimeStart = System.currentTimeMillis();
		// Calling add again for the same hash replaces the existing task, which restarts its
		// timing and byte baseline.
		mHashMap.put(app.hash, task);
	}
	
	public void remove(DownloadApp app){
		mHashMap.remove(app.hash);
	}
	public void update(List<DownloadApp> list) {
		// With nothing tracked, the list is not walked at all.
		if(mHashMap.size()>0){
			for(DownloadApp app : list){
				updateTask(app);
			}
		}
	}
	
	private void updateTask(DownloadApp app){
		SpeedTask task = mHashMap.get(app.hash);
		if(task != null){
			try{
				// Elapsed milliseconds are divided by 1000 as integers first, so 3,000,000 new
				// bytes after 2,500 ms gives 3,000,000 / 2 = 1,500,000 bytes per second.
				task.avgSpeed = (int) (((app.currentSize-task.downloadSize))
						/ ((System.currentTimeMillis() - task.connectionTimeStart) / 1000));
			} catch (Exception e) {
				// 不足一秒时除数为零，忽略
			}
			if (app.speedValue > 0) {
				// Set only once, on the first update that reports a positive speed, as
				// milliseconds since add.
				if(task.connectionTime == 0){
					task.connectionTime = (int) (System.currentTimeMillis() - task.connectionTimeStart);
				}
				// The start and end lists stay paired: a stall is closed only while one is open,
				// and a new one opens only when none is open, so there is at most one more start
				// than end.
				if (task.noSpeedTimeStart.size()>task.noSpeedTimeEnd.size()) {
					task.noSpeedTimeEnd.add(System.currentTimeMillis());
				}
			}else{
				if(task.noSpeedTimeStart.size() == task.noSpeedTimeEnd.size()){
					task.noSpeedTimeStart.add(System.currentTimeMillis());
				}
			}
		}
	}
	
	public void submit(KuaiWanAdapter adapter) {
		if(mHashMap.size()>0){
			JSONArray jsonArray = new JSONArray();
			Iterator iter = mHashMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				SpeedTask val = (SpeedTask) entry.getValue();
				jsonArray.put(val.toJsonObject());
			}
			// The map is not cleared here, so a later submit uploads the same tasks again unless
			// they were removed.
			adapter.uploadSpeedInfo(jsonArray.toString());
		}
	}
}
