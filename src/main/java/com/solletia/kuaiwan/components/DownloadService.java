/*
 * Bound service that hands clients a reference to itself through its binder and forwards each
 * download operation to a pluggable Downloader. Clients bind, call getDownloadService on the
 * returned binder, then call setDownloader; until a downloader is set, the start, continue, pause,
 * cancel, delete and setHandler calls silently do nothing. On creation it rewrites stored download
 * records so none keeps state 1 or 3 across a restart.
 */
package com.solletia.kuaiwan.components;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class DownloadService extends Service {
	public final static String DOWNLOAD_SERVICE_ACTION = "com.solletia.kuaiwan.DownLoadService";

	/**
	 * The same binder instance is returned for every bind, so all bound clients reach this one
	 * service object.
	 */
	private DownLoadBinder downloadBinder = new DownLoadBinder();
	private Downloader downloader;

	@Override
	public IBinder onBind(Intent intent) {
		return downloadBinder;
	}

	/**
	 * 启动时，将数据库中状态为1或3的下载改成状态2
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// 查询数据库中的下载状态
		ArrayList<DownloadApp> appList = KuaiWanDb.getInstance(this)
				.getDownloadAppList();
		for (DownloadApp downloadApp : appList) {
			if (downloadApp.state == 1
					|| downloadApp.state == 3) {
				KuaiWanDb.getInstance(this).updateDownloadFileState(
						downloadApp.appId, 2);
			}
		}
	}

	/**
	 * 获取service引用
	 */
	public class DownLoadBinder extends Binder {
		public DownloadService getDownloadService() {
			return DownloadService.this;
		}
	}
	
	public void setDownloader(Downloader downloader){
		this.downloader = downloader;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * Only tears down the attached Downloader; onDestroy does not call this, so it runs only when
	 * a client calls it explicitly.
	 */
	public void destroy() {
		if (downloader != null) {
			LogUtil.e("exit p2p  3");
			downloader.destroy();
		}
		LogUtil.e("exit p2p  4");
	}
	

	public void startDownload(DownloadApp downloadApp,
			AppDownloadCallBackListener appDownloadCallBackListener,
			boolean showToast) {
		if (downloader != null) {
			downloader.startDownload(downloadApp, appDownloadCallBackListener,
					showToast);
		}
	}

	public void startDownload(DownloadApp downloadApp) {
		if (downloader != null) {
			downloader.startDownload(downloadApp);
		}
	}

	public void continueDownload(DownloadApp downloadApp, boolean showToast) {
		if (downloader != null) {
			downloader.continueDownload(downloadApp, showToast);
		}
	}

	public void pauseDownload(DownloadApp downloadApp) {
		if (downloader != null) {
			downloader.pauseDownload(downloadApp);
		}
	}

	public void cancleDownload(DownloadApp downloadApp) {
		if (downloader != null) {
			downloader.cancelDownload(downloadApp);
		}
	}

	public void deleteDownload(DownloadApp downloadApp) {
		if (downloader != null) {
			downloader.deleteDownload(downloadApp);
		}
	}

	/**
	 * 下载回调接口
	 * 
	 */
	public interface AppDownloadCallBackListener {
		public void appStateChanged(String hash, int state);
	}

	public void setHandler(Handler handler) {
		if (downloader != null) {
			downloader.setHandler(handler);
		}
	}
	
	/**
	 * Returns null until setDownloader has been called.
	 */
	public Downloader getDownloader(){
		return downloader;
	}

}
