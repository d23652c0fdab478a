/*
 * Bridges Java to a native download engine loaded from three shared libraries, through static JNI
 * methods for initialising, creating, running, pausing, deleting and querying tasks identified by
 * a hash string. Native NetTaskInfo records are converted into DownloadApp objects for the rest of
 * the app. init must succeed before createTask and queryTask do any native work; a failed init
 * sets INIT_ERROE, which makes those methods return an empty or null result and makes uninit skip
 * the native teardown. The native side reports errors back through postEventFromNative, which
 * stores the code in errortype.
 */
package com.solletia.player.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskManager {
	private static final String TAG = "DownloadTaskManager";
	/** 最大任务数 */
	public static final int MAX_TASK_NUM = 10; // 最大任务数
	public static final int E_NET_OK = 0; // 操作成功

	public static final int E_NET_FALSE = -1; // 操作失败
	public static final int E_NET_BUFFER_NOT_ENOUGH = -15; // 缓存不足
	public static final int E_NET_DISK_NOT_ENOUGH = -13; // 磁盘空间不足
	public static int errortype = 0; // p2p内核错误类型
	public static int[] lens = new int[4];
	private static boolean INIT_ERROE = false;
	// 是否初始化
	public static boolean IS_UNINIT = false, IS_INIT = false;

	// 加载动态库
	static {
		// These run once at class load, in this order, before any native method can be called.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("qvodbase");
		System.loadLibrary("kwjni");
	}

	private Context mContext;
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static final DownloadTaskManager downloadTaskManager = new DownloadTaskManager();

	private DownloadTaskManager() {
	}

	public static DownloadTaskManager getInstance() {
		return downloadTaskManager;
	}

	/*
	 * native回调函数
	 */
	public void postEventFromNative(final int what, final int arg1,
			final int arg2) {
		LogUtil.e(TAG, "postEventFromNative called from P2P" + " ,P2P Error"
				+ " arg1:" + arg1);
		// Only arg1 is kept, in a static field, while what and arg2 are just logged.
		errortype = arg1;
		LogUtil.e(TAG, "postEventFromNative P2P Error" + " errortype:"
				+ errortype + " what = " + what + " arg1 = " + arg1 + " arg2 = "
				+ arg2);

	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * 初始化native下载模块资源
	 */
	public void init(String downloadRootDir) {
		int ret = qnet_init(downloadRootDir);

		// On failure IS_INIT is left unchanged, and on success the default download directory from
		// Config is set straight away.
		if (ret != E_NET_OK) {
			INIT_ERROE = true;
			Log.e(TAG, "qnet_init() error! code = " + ret + "; path="
					+ downloadRootDir);
		} else {
			IS_INIT = true;
			IS_UNINIT = false;
			LogUtil.e(TAG, "qnet_init() code = " + ret + "; path="
					+ downloadRootDir);
			setDefaultDownPath(Config.SDCARD_PATH_KUAIWAN_APP_DOWNLOAD_FILE);
		}

	}

	public void uninit() {
		LogUtil.e("exit p2p  5");
		// The native teardown is skipped when init had reported an error.
		if (!INIT_ERROE) {
			qnet_uninit();
			IS_UNINIT = true;
			IS_INIT = false;
		LogUtil.e("exit p2p  6");
			LogUtil.e(TAG, "uninit()");
		}

	}

	/**
	 * 设置默认的下载目录
	 * 
	 * @param downloadRootDir
	 */
	private int setDefaultDownPath(String downloadRootDir) {
		return qnet_setDefaultDownPath(downloadRootDir);
	}

	/*
	 * 创建任务
	 */
	public String createTask(final String url, final Handler messageHandler) {
		// Stays empty on every failure path, so callers receive "" instead of null.
		String appHash = "";
		if (INIT_ERROE) {
			Log.e(TAG, "qnet_init() error! url = " + url);
		} else {
			// qnet_createTask writes the task hash into this buffer, which its declaration
			// documents as 40 bytes long.
			byte[] bhash = new byte[40];

			int err = qnet_createTask(url, bhash);
			if (err != E_NET_OK) {
				Log.e(TAG, "createTask->" + err);
				// Only the disk-full and generic-failure codes show a toast; other codes are only
				// logged. The toast is posted through the handler so it runs on that handler's
				// thread, and it uses Config.currentContext rather than mContext.
				if (err == E_NET_DISK_NOT_ENOUGH) {// 存储空间不足
					if (messageHandler != null) {
						messageHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast msg = Toast.makeText(
										Config.currentContext,
										Config.currentContext
												.getString(R.string.sdcard_not_enough_space),
										Toast.LENGTH_SHORT);
								msg.show();
							}
						});
					}
				} else if (err == E_NET_FALSE) {// 添加任务失败
					if (messageHandler != null) {
						messageHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast msg = Toast
										.makeText(
												Config.currentContext,
												Config.currentContext
														.getString(R.string.error_net_msg2),
												Toast.LENGTH_SHORT);
								msg.show();
							}
						});
					}
				}

			} else {
				LogUtil.i(getClass(), "createTask", "hash=" + bhash);
				// This decodes all 40 bytes with the platform default charset.
				appHash = new String(bhash);
			}
		}

		return appHash;
	}

	/**
	 * 运行任务
	 */
	public int runTask(String hash) {
		Log.d(TAG, "runTask.. hash = " + hash);
		// A null hash returns E_NET_FALSE without calling native code; pauseTask and deleteTask
		// below do the same.
		return hash == null ? E_NET_FALSE : qnet_runTask(hash);
	}

	/**
	 * 暂停任务
	 */
	public int pauseTask(String hash) {
		Log.d(TAG, "pauseTask.. hash = " + hash);
		return hash == null ? E_NET_FALSE : qnet_pauseTask(hash);
	}

	/**
	 * 删除任务
	 */
	public int deleteTask(String hash) {
		Log.d(TAG, "deleteTask.. hash = " + hash);
		return hash == null ? E_NET_FALSE : qnet_deleteTask(hash);
	}

	/**
	 * 从下载任务队列中查询该App的任务数据
	 */
	public DownloadApp queryTask(DownloadApp appInfo) {
		if (INIT_ERROE) {
			return null;
		} else {
			NetTaskInfo taskInfo = new NetTaskInfo();
			// The native return code is ignored, and appInfo is updated in place. If the native
			// side leaves hash null, the conversion returns null instead.
			qnet_queryTaskByHash(appInfo.hash, taskInfo);
			return netTaskInfo2DownloadApp(taskInfo, appInfo);
		}

	}

	/**
	 * 从下载任务队列中查询该hash的任务数据
	 */
	public DownloadApp queryTask(String hash) {
		if (INIT_ERROE)
			return null;
		else {
			NetTaskInfo taskInfo = new NetTaskInfo();
			qnet_queryTaskByHash(hash, taskInfo);
			// Unlike the overload above, this builds a new DownloadApp.
			return netTaskInfo2DownloadApp(taskInfo);
		}

	}

	/*
	 * 查询任务列表
	 */
	public List<DownloadApp> queryTaskList() {

		if (!INIT_ERROE) {
			// The native query fills the objects it is given, so every slot must be allocated
			// first.
			NetTaskInfo[] taskInfo = new NetTaskInfo[MAX_TASK_NUM];

			for (int i = 0; i < MAX_TASK_NUM; i++) {
				taskInfo[i] = new NetTaskInfo();
			}
			int[] taskCount = new int[1];

			int err = qnet_queryTaskInfo(taskInfo, taskCount);
			Log.d(TAG, "err=" + err);
			// When the buffer is too small, the native call reports the real count, and the query
			// is retried once with four spare slots, for example 15 tasks giving 19 slots. A count
			// of zero means no retry.
			if (err == E_NET_BUFFER_NOT_ENOUGH) {
				if (taskCount[0] > 0) {
					Log.d(TAG, "buffer not enough!!! num[0]="+taskCount[0]);
					taskInfo = new NetTaskInfo[taskCount[0] + 4];
					for (int i = 0; i < taskCount[0] + 4; i++) {
						taskInfo[i] = new NetTaskInfo();
					}
					err = qnet_queryTaskInfo(taskInfo, taskCount);
				}
			}
			if (err == E_NET_FALSE) {
				return new ArrayList<DownloadApp>(0);
			}
			// Math.max stops a negative error code from being used as the list capacity.
			List<DownloadApp> downloadApps = new ArrayList<DownloadApp>(Math.max(err, 0));

			// Any other code, such as a second buffer shortfall, gives an empty list. Slots the
			// native side left unfilled keep a null hash and are skipped.
			if (err == E_NET_OK) {
				for (NetTaskInfo info : taskInfo) {
					if(info.hash != null){
						downloadApps.add(netTaskInfo2DownloadApp(info));
						Log.d("tasktread", "queryTaskList->info: "+info.toString());
					}
				}
			}
			return downloadApps;
		} else {
			// Returns null rather than an empty list when init failed, so callers must check for
			// null.
			return null;
		}

	}

	/**
	 * 查询下载列表中正在下载的任务
	 */
	public List<DownloadApp> getDownloadingAppList() {
		List<DownloadApp> downloadingAppList = new ArrayList<DownloadApp>();
		List<DownloadApp> downloadAppList = queryTaskList();
		if (downloadAppList != null) {
			Log.d(TAG, "appList size=" + downloadAppList.size());
			for (DownloadApp app : downloadAppList) {
				// Only entries with state 1 are kept, the same state that stopAllTask pauses.
				if (app.state == 1) {
					downloadingAppList.add(app);
				}

			}

		}
		return downloadingAppList;
	}

	private void release() {
		release(true);
	}

	/**
	 * 释放所有资源
	 * 
	 * @param needStopAllTask
	 */
	private void release(boolean needStopAllTask) {

		// With false, nothing is done. With true, running tasks are paused before the engine is
		// torn down.
		if (needStopAllTask) {
			stopAllTask();
			uninit();
		}

	}

	/**
	 * 停止所有任务
	 */
	private void stopAllTask() {

		List<DownloadApp> appInfos = queryTaskList();
		if (appInfos != null) {

			for (DownloadApp appInfo : appInfos) {
				if (1 == appInfo.state) {
					DownloadTaskManager.getInstance().pauseTask(appInfo.hash);
				}
			}
		}
	}

	public static DownloadApp netTaskInfo2DownloadApp(NetTaskInfo taskInfo,
			DownloadApp downloadApp) {
		if (downloadApp == null)
			downloadApp = new DownloadApp();
		// With a null hash, null is returned and a DownloadApp that was passed in is left
		// untouched.
		if (taskInfo.hash != null) {
			downloadApp.hash = (taskInfo.hash != null) ? new String(
					taskInfo.hash) : null;
			// Keeps the text after the last backslash, up to the first pipe; for example
			// "C:\dl\game.apk|x" becomes "game.apk". If there is no backslash, lastIndexOf gives
			// -1, so the whole string is used.
			downloadApp.apkFilePath = taskInfo.szFileName.substring(
					taskInfo.szFileName.lastIndexOf("\\") + 1)
					.split("\\|")[0];
			downloadApp.totalSize = taskInfo.filelen;
			downloadApp.currentSize = taskInfo.totaldownload;
			downloadApp.state = taskInfo.status;
			downloadApp.speedValue = taskInfo.downloadrate;
			downloadApp.speed = FileUtils
					.formateFileSize(taskInfo.downloadrate);
			return downloadApp;

		} else {
			return null;
		}

	}

	public static DownloadApp netTaskInfo2DownloadApp(NetTaskInfo taskInfo) {
		// Always converts into a newly created DownloadApp.
		return netTaskInfo2DownloadApp(taskInfo, null);
	}

	/**
	 * 初始化
	 */
	public static native int qnet_init(String szXdgFile);

	/**
	 * 释放
	 */
	public static native void qnet_uninit();

	/**
	 * 返回p2p内核版本
	 */
	public static native String qnet_getP2pVersion();

	/**
	 * 设置默认的下载目录
	 * 
	 * @param szDownPath
	 *            下载存放路径
	 */
	public static native int qnet_setDefaultDownPath(String szDownPath);

	/**
	 * 设置p2p上传状态
	 */
	public static native int qnet_setUploadStatus(boolean open);

	/**
	 * 设置网络状态
	 */
	public static native int qnet_setNetworkStatus(boolean open);

	/**
	 * 创建下载任务
	 * 
	 * @param szUrl
	 *            下载URL地址
	 * @param pHash
	 *            hash串，40 BYTE长
	 */
	public static native int qnet_createTask(String szUrl, byte[] pHash);

	/**
	 * 运行指定hash的下载任务
	 * 
	 * @param pHash
	 *            hash串
	 */
	public static native int qnet_runTask(String pHash);

	/**
	 * 暂停下载任务
	 * 
	 * @param pHash
	 *            hash串
	 */
	public static native int qnet_pauseTask(String pHash);

	/**
	 * 删除下载任务
	 * 
	 * @param pHash
	 *            hash串
	 */
	public static native int qnet_deleteTask(String pHash);

	/**
	 * 查询下载任务详细信息
	 * 
	 * @param pTask
	 *            存放查询到的信息
	 * @param pHash
	 *            hash串
	 */
	public static native int qnet_queryTaskByHash(String pHash,
			NetTaskInfo pTask);

	/**
	 * 查询下载任务简单信息
	 * 
	 * @param pTask
	 *            存放查询到的信息
	 */
	public static native int qnet_queryTaskInfo(NetTaskInfo[] pTask,
			int[] taskCount);

}
