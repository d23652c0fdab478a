/*
 * Drives app downloads through the DownloadTaskManager P2P engine and keeps four things in step
 * with each engine task: the KuaiWanDb rows, the speed statistics, the notification count and the
 * server adapter. Start, continue, pause, cancel and delete calls change the engine task and the
 * stored state. A single background GetTaskThread polls the engine once a second, adds the waiting
 * rows from the database, writes progress back and calls downloadCompleted. mInstallState links
 * the two sides: the start paths set a hash to true, and the poll thread flips it to false when it
 * fires completion, so each task completes once. Whichever start path runs first creates the poll
 * thread, and the thread sets taskThread back to null when it ends.
 */
package com.solletia.kuaiwan.components;

import android.content.Context;
import android.os.Message;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.utils.AppInstallUtil;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.speedstatistic.SpeedStatistic;
import com.solletia.player.util.DownloadTaskManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloaderByP2P extends Downloader {

	/**
	 * Every start path creates a poll thread when this is null, and the thread resets it to null
	 * as it exits.
	 */
	private GetTaskThread taskThread = null;

	private DownloadTaskManager p2pDownloadManager;

	/** Filled by the starting thread, read and cleared by the poll thread. */
	private Map<String, Boolean> mInstallState = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/** The downloads counted in SystemNotifierManager.downloadingAppCount, each once. */
	private Set<String> mCountedHashes = Collections.synchronizedSet(new HashSet<String>());

	/** Counts the download of hash in SystemNotifierManager.downloadingAppCount once, or takes it out. */
	private void setCounted(String hash, boolean downloading) {
		// A set is used instead of a plain counter, so repeating a start or a pause cannot drift
		// the count. For example, continuing hash A twice and then pausing B, which was never
		// added, leaves the count at 1.
		if (downloading) {
			mCountedHashes.add(hash);
		} else {
			mCountedHashes.remove(hash);
		}
		SystemNotifierManager.downloadingAppCount = mCountedHashes.size();
	}

	public DownloaderByP2P(Context context) {
		this.mContext = context;
		p2pDownloadManager = DownloadTaskManager.getInstance();
		kuaiwandb = KuaiWanDb.getInstance(context);
		notifierManager = SystemNotifierManager.getInstance(context);

		// The adapter gets the handler inherited from Downloader.
		kuaiwanAdapter = new KuaiWanAdapter(handler);
	}

	@Override
	public void startDownload(DownloadApp downloadApp) {
		// The hash stays empty when the engine is not initialised. The state write is then
		// skipped, but the poll thread is still started.
		String hash = "";

		if (DownloadTaskManager.IS_INIT) {
			// A record with a positive totalSize is resumed through continueDownload, which runs
			// the task under the hash parsed from p2pUrl. No new task is created.
			if (downloadApp.totalSize > 0) {
				continueDownload(downloadApp, false);
				return;
			} else {
				// This path passes a null handler to createTask, while the listener overload
				// passes the shared handler. The poll thread uses this overload for state-3
				// records.
				hash = p2pDownloadManager.createTask(downloadApp.p2pUrl, null);
				downloadApp.hash = hash;

				mInstallState.put(hash, true);
				SpeedStatistic.getInstance().add(downloadApp);
			}
		}

		if (!hash.equals("")) {
			downloadApp.state = 1;
			kuaiwandb.updateDownloadAppState(downloadApp);
		}

		if (taskThread == null) {
			taskThread = new GetTaskThread();
			taskThread.start();
		}
	}

	@Override
	public synchronized void startDownload(final DownloadApp app,
			DownloadService.AppDownloadCallBackListener listener,
			boolean showToast) {
		if (app != null && app.p2pUrl != null && listener != null) {
			// A stored hash for this appId means a task already exists, so it is resumed rather
			// than created again.
			String hash = kuaiwandb.getDownloadAppHashByAppId(app.appId);

			if (hash != null) {
				mInstallState.put(hash, true);
				continueDownload(app, showToast);
			} else {

				LogUtil.e("tasktread", "startDownload",
						"********create task !*********");
				
				app.state = 1;
				// The listener hears state 1 before the engine check. If the engine is not ready,
				// state changes to 3 below and the listener is not told again.
				listener.appStateChanged(app.p2pUrl, app.state);

				if (DownloadTaskManager.IS_INIT) {
					hash = p2pDownloadManager.createTask(app.p2pUrl,
							handler);

					mInstallState.put(hash, true);
				} else {
					// With no initialised engine, no task is created. The hash is parsed from
					// p2pUrl and state 3 is left for the poll thread, which calls
					// startDownload(DownloadApp) once IS_INIT is true.
					hash = this.getHashFromP2pUrl(app.p2pUrl);
					app.state = 3;
				}

				app.hash = hash;

				SpeedStatistic.getInstance().add(app);

				// Records with appId -1 are counted and tracked but not saved to the database.
				if (app.appId != -1) {
					kuaiwandb.saveDownloadApp(app);
				}

				if (!hash.equals("")) {
					setCounted(hash, true);
				}
				notifierManager.updateDownloadNotification();

				final String name = app.appName;

				if (FileUtils.checkSDCardIsAvailable()) {
					if (showToast) {
						handler.post(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(
										Config.currentContext,
										"\"" + name
												+ "\" "
												+ Config.currentContext
														.getString(R.string.start_download_tip),
										Toast.LENGTH_LONG);
								t.show();
							}
						});
					}

					// If the free-space check fails, the new task is paused at once. This writes
					// state 2 and removes the hash from the count again.
					if (checkFreeSpace(app.totalSizeString)) {

						LogUtil.i(getClass(), "startDownload", "hash=" + hash);

						if (!hash.equals("")) {

							if (taskThread == null) {
								LogUtil.e("tasktread", "startDownload",
										"********taskThread == null*********");
								taskThread = new GetTaskThread();
								taskThread.start();
							}

							// The adapter is told only about real app ids, meaning not -1 and not
							// 0.
							if (app.appId != -1
									&& app.appId != 0) {
								kuaiwanAdapter.startDownload(app.appId);
							}
						}
					} else {
						pauseDownload(app);
					}

				} else {
					pauseDownload(app);
					handler.post(new Runnable() {
						public void run() {
							Toast t = Toast.makeText(Config.currentContext,
									Config.currentContext
											.getString(R.string.sdcard_invaliable),
									Toast.LENGTH_SHORT);
							t.show();
						}
					});
				}
			}
		}
	}

	@Override
	public synchronized void continueDownload(DownloadApp downloadApp, boolean showToast) {

		if (downloadApp != null && downloadApp.p2pUrl != null) {

			LogUtil.i(getClass(), "continueDownload", "hash="
					+ downloadApp.hash);

			// State is 1 when the engine is ready. Otherwise it is 3, which the poll thread later
			// starts.
			if (DownloadTaskManager.IS_INIT) {
				downloadApp.state = 1;

				SpeedStatistic.getInstance().add(downloadApp);
				
			} else {
				downloadApp.state = 3;
			}
			kuaiwandb.updateDownloadFileState(downloadApp.appId,
					downloadApp.state);

			// The hash is parsed again from p2pUrl instead of read from downloadApp.hash. For
			// example, "qvod:a|b|c" gives "b".
			String hash = this.getHashFromP2pUrl(downloadApp.p2pUrl);
			setCounted(hash, true);
			notifierManager.updateDownloadNotification();

			if (!hash.equals("")) {
				mInstallState.put(hash, true);

				p2pDownloadManager.runTask(hash);

				if (taskThread == null) {
					taskThread = new GetTaskThread();
					taskThread.start();
				}
			}
		}

	}

	@Override
	public void pauseDownload(DownloadApp downloadApp) {
		// Records with no hash are ignored, so nothing is paused or written for them.
		if (downloadApp != null && downloadApp.hash != null) {
			SpeedStatistic.getInstance().remove(downloadApp);

			LogUtil.i(getClass(), "pauseDownload", "hash=" + downloadApp.hash);

			downloadApp.state = 2;
			kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
					downloadApp.state);

			setCounted(downloadApp.hash, false);

			notifierManager.updateDownloadNotification();

			p2pDownloadManager.pauseTask(downloadApp.hash);
		}

	}

	@Override
	public void cancelDownload(final DownloadApp downloadApp) {

		if (downloadApp != null && downloadApp.hash != null) {
			SpeedStatistic.getInstance().remove(downloadApp);

			LogUtil.i(getClass(), "cancleDownload", "hash=" + downloadApp.hash);

			// These lookups all need the row, so they run before deleteDownloadAppByAppId removes
			// it.
			String down_id = kuaiwandb.getDownloadIdByHash(downloadApp.hash);
			String appId = kuaiwandb.getAppIdByHash(downloadApp.hash);
			final String apkFilePath = kuaiwandb.getFileUrlByAppId(downloadApp.appId);

			kuaiwandb.deleteDownloadAppByAppId(downloadApp.appId);
			setCounted(downloadApp.hash, false);
			notifierManager.updateDownloadNotification();

			if (down_id != null) {
				kuaiwanAdapter.cancelDownload(appId, down_id);
			}
			// The engine delete and file removal run on a new thread, so the caller does not wait
			// on them.
			new Thread() {
				public void run() {
					p2pDownloadManager.deleteTask(downloadApp.hash);

					String tempFile = FileUtils.getFileNameFromUrl(apkFilePath);

					// This local shadows the captured apkFilePath. It names the partial download
					// file, which has the ".!mv" suffix.
					String apkFilePath = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
							+ tempFile + ".!mv";

					// Slashes in the root path become underscores to form the cache file names;
					// for example "/mnt/sdcard/" becomes "_mnt_sdcard_".
					String sdcadrdRootPath = Config.SDCARD_ROOT_PATH.replace(
							"/", "_");

					String cacheMemFile = Config.DOWNLOAD_CACHE_FILE_DIR
							+ sdcadrdRootPath + "_KuaiWan_downloads_Media_"
							+ tempFile + ".mem";

					String cacheTorrentFile = Config.DOWNLOAD_CACHE_FILE_DIR
							+ sdcadrdRootPath + "_KuaiWan_downloads_Media_"
							+ tempFile + ".torrent";

					FileUtils.deleteFile(apkFilePath);
					FileUtils.deleteFile(cacheMemFile);
					FileUtils.deleteFile(cacheTorrentFile);
				}
			}.start();
		}
	}

	@Override
	public void deleteDownload(final DownloadApp downloadApp) {
		// Only the engine task is removed. The database row, the count and the files on disk are
		// left as they are.
		if (downloadApp != null && downloadApp.hash != null) {
			SpeedStatistic.getInstance().remove(downloadApp);

			new Thread() {
				public void run() {
					p2pDownloadManager.deleteTask(downloadApp.hash);
				}
			}.start();
		}
	}

	@Override
	public void destroy() {
		// Each running task (state 1) is paused first, so the database holds state 2 before the
		// engine shuts down.
		List<DownloadApp> downloadList = p2pDownloadManager.queryTaskList();

		if (downloadList != null) {
			for (DownloadApp appinfo : downloadList) {
				if (1 == appinfo.state) {
					pauseDownload(appinfo);
				}
			}
		}
		LogUtil.e("exit p2p  11");

		if (null != taskThread) {
			// This only clears isWorking. The thread leaves its loop at the next check, and its
			// exit block then sees isWorking false and does not start a successor.
			taskThread.stopThread(); // 关闭下载任务线程
		}
		LogUtil.e("exit p2p  12");
		p2pDownloadManager.uninit(); // 关闭P2P引擎
		LogUtil.e("exit p2p  13");
		// Reset directly because the counted set is cleared just after.
		SystemNotifierManager.downloadingAppCount = 0;
		mCountedHashes.clear();
		notifierManager.updateDownloadNotification();
	}

	@Override
	public void downloadCompleted(final DownloadApp downloadApp) {

		if (downloadApp.hash != null) {

			LogUtil.i(getClass(), "downloadComleted", "hash=" + downloadApp.hash);

			// Both ids are looked up by hash before the state changes. The adapter is told only
			// when a download id exists.
			String down_id = kuaiwandb.getDownloadIdByHash(downloadApp.hash);
			String appId = kuaiwandb.getAppIdByHash(downloadApp.hash);

			if (down_id != null) {
				kuaiwanAdapter.finishDownload(appId, down_id);
			}

			setCounted(downloadApp.hash, false);
			notifierManager.updateDownloadNotification();

			downloadApp.state = 4;
			kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
					downloadApp.state);

			// Downloads with FLASH_HASH or ROM_HASH send no 4102 message.
			if (myGameHandler != null
					&& !downloadApp.hash.equals(Config.FLASH_HASH)
					&& !downloadApp.hash.equals(Config.ROM_HASH)) {
				Message completeMessage = myGameHandler.obtainMessage();
				completeMessage.what = 4102;
				completeMessage.obj = downloadApp;
				completeMessage.sendToTarget();
			}
			new Thread() {
				public void run() {
					p2pDownloadManager.pauseTask(downloadApp.hash);
				}
			}.start();

			LogUtil.i(getClass(), "downloadComleted",
					"downloadApp.apkFilePath=" + downloadApp.apkFilePath);

			String fileName = FileUtils
					.getFileNameFromUrl(downloadApp.apkFilePath);
			// Source and destination are the same file unless the name ends in ".rar". In that
			// case the suffix is dropped, so "game.apk.rar" is renamed to "game.apk" and then
			// handled as an apk.
			String srcFile = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
					+ fileName;
			String destFile = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
					+ fileName;

			if (fileName.endsWith(".rar")) {
				String newFileName = fileName.substring(0,
						fileName.length() - 4);
				destFile = Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE
						+ newFileName;
				boolean suc = false;
				try {
					File file = new File(srcFile);
					suc = file.renameTo(new File(destFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.i(getClass(), "downloadComleted", "filePath=" + destFile);
				fileName = newFileName;
				// If the rename fails, the method returns after state 4 is written. The path and
				// type are not updated and nothing is installed.
				if (!suc) {
					return;
				}
			}

			LogUtil.i("finishDownloadApp", "filePath=" + destFile);

			// The type is the text after the last dot, so "game.apk" gives "apk". A name with no
			// dot gives the whole name.
			String[] strArray = fileName.split("\\.");
			String fileType = strArray[strArray.length - 1];
			downloadApp.apkFilePath = destFile;
			downloadApp.fileType = fileType;

			kuaiwandb.updateFileUrlByAppHash(downloadApp.hash,
					downloadApp.apkFilePath);
			kuaiwandb.saveFileTypeByAppHash(downloadApp.hash,
					downloadApp.fileType);

			if (fileType.equals("apk")) {
				AppInstallUtil.install(Config.currentContext,
						downloadApp.apkFilePath);

			} else if (fileType.equals("zip")) {
				String zipPath = kuaiwandb
						.getZipExtractPathByHash(downloadApp.hash);
				// Zip files get state 5 before extraction into the path stored for this hash.
				downloadApp.state = 5;
				kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
						downloadApp.state);

				openDownloadZip(downloadApp.apkFilePath, downloadApp, zipPath);

			} else if (fileType.equals("rom")) {
				// rom files get no further handling here
			}
		}
	}

	/**
	 * Returns the second "|"-separated field of a "qvod:" URL. Null or other URLs give "", which
	 * the callers treat as having no task.
	 */
	private String getHashFromP2pUrl(String p2purl) {
		if (p2purl != null && p2purl.startsWith("qvod:")) {
			String tmpConfig[] = p2purl.split("\\|");

			return tmpConfig[1];
		} else {
			return "";
		}

	}

	/**
	 * Returns the first entry in the directory path whose name ends with extension, or "" if none
	 * matches. count marks the last filled slot of rlt.
	 */
	private String deleteSuffix4File(String path, String extension) {
		File file = new File(path);

		String[] fileNames = file.list();

		int count = -1;
		String[] rlt = new String[fileNames.length];
		for (String fileItem : fileNames) {
			if (!fileItem.endsWith(extension)) {
			} else {
				rlt[++count] = fileItem;
			}
		}

		if (count < 0) {
			return "";
		} else {
			return rlt[0];
		}

	}

	/**
	 * Polls the P2P engine once a second, stores task progress and fires
	 * completion; stops itself after a while without running tasks.
	 */
	private class GetTaskThread extends Thread {

		public boolean isWorking = false;

		public GetTaskThread() {
			isWorking = true;
		}

		public void stopThread() {
			isWorking = false;
		}

		@Override
		public void run() {
			LogUtil.e("tasktread", "run", "********Thread is start !*********");

			// The first list is the engine's tasks plus the waiting rows from the database, so
			// queued records are checked too.
			List<DownloadApp> downloadList = p2pDownloadManager.queryTaskList();
			if (downloadList == null) {
				downloadList = new ArrayList<DownloadApp>();
			} else {
				LogUtil.i(getClass(), "run", "downloadAppList size="
						+ downloadList.size());
			}

			ArrayList<DownloadApp> waitingList = kuaiwandb
					.getWaitingDownloadAppList();
			for (DownloadApp app : waitingList) {
				downloadList.add(app);
			}

			boolean hasDownloadingApp = true;
			int count = 0;
			int size = downloadList.size();

			// The loop runs until stopThread is called or a refresh finds neither engine tasks nor
			// waiting rows.
			while (isWorking && downloadList != null && size > 0) {
				LogUtil.e("tasktread", "run", "********Thread is checking !*********");

				if (myGameHandler != null) {
					myGameHandler.post(new Runnable() {
						public void run() {
						}
					});
					Message listMessage = myGameHandler.obtainMessage();
					listMessage.what = 4109;
					listMessage.obj = downloadList;
					listMessage.sendToTarget();
				}

				// Reset on every pass. It is set to true only if some record is in state 1, 2 or
				// 3.
				hasDownloadingApp = false;
				for (DownloadApp downloadApp : downloadList) {
					LogUtil.e("tasktread", "run", "downloadApp.state = "
							+ downloadApp.state);
					LogUtil.i(getClass(), "run", "============================");
					LogUtil.i(getClass(), "run", "currentsize="
							+ downloadApp.currentSize + "; totalSize="
							+ downloadApp.totalSize + "; speed="
							+ downloadApp.speed + "; state=" + downloadApp.state
							+ "; downloadApp hash=" + downloadApp.hash);
					LogUtil.i(getClass(), "run", "============================");

					// Paused records (state 2) also count as live, so the thread keeps polling
					// while paused tasks exist.
					if (downloadApp.state != 1 && downloadApp.state != 3
							&& downloadApp.state != 2) {
						continue;
					}

					LogUtil.e("tasktread", "run", "exist state = downloading! or Waiting!");
					hasDownloadingApp = true;
					// 引擎就绪后，等待中的任务开始下载
					if (downloadApp.state == 3 && DownloadTaskManager.IS_INIT) {
						startDownload(downloadApp);
					}
					kuaiwandb.updateDownloadApp(downloadApp);

					boolean needInstall = false;
					// A hash with no entry counts as false. Tasks that no start call marked in
					// this process therefore never trigger completion.
					if (mInstallState.get(downloadApp.hash) != null) {
						needInstall = mInstallState.get(downloadApp.hash);
					}

					// For example, with currentSize 500, totalSize 500 and the flag true, the size
					// is clamped, the flag flips to false and completion fires. On the next pass
					// the flag is false, so completion does not fire again.
					if (downloadApp.currentSize > 0
							&& downloadApp.currentSize >= downloadApp.totalSize
							&& needInstall) {
						downloadApp.currentSize = downloadApp.totalSize;
						mInstallState.put(downloadApp.hash, false);
						downloadCompleted(downloadApp);
					}
				}

				SpeedStatistic.getInstance().update(downloadList);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				downloadList = p2pDownloadManager.queryTaskList();
				LogUtil.w("tasktread", "p2pDownloadManager.queryTaskList().size = " + size);
				if (downloadList == null) {
					downloadList = new ArrayList<DownloadApp>();
				}

				ArrayList<DownloadApp> waitingApps = kuaiwandb
						.getWaitingDownloadAppList();
				for (DownloadApp app : waitingApps) {
					downloadList.add(app);
				}
				// size is taken from the refreshed list, and the while condition uses it to end
				// the loop when the list is empty.
				size = downloadList.size();

				// every 10 rounds: stop if nothing is running, else restart the count
				if (!hasDownloadingApp && count >= 10) {
					break;
				} else if (count >= 10) {
					count = -1;
				}
				count++;
			}

			LogUtil.e(getClass().toString(), "hasDownloadingApp=" + hasDownloadingApp);
			// This uses the same lock as the synchronized start methods, so clearing and replacing
			// taskThread cannot interleave with their null check.
			synchronized (DownloaderByP2P.this) {
				taskThread = null;
				// a task started while this thread was stopping gets a new one, unless destroy stopped it
				if (isWorking && (!p2pDownloadManager.getDownloadingAppList().isEmpty()
						|| !kuaiwandb.getWaitingDownloadAppList().isEmpty())) {
					taskThread = new GetTaskThread();
					taskThread.start();
				}
			}
			LogUtil.e("tasktread", "run", "********Thread end !*********");
		}
	}

}
