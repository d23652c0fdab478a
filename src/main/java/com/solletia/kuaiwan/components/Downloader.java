/*
 * Abstract base for download back ends: subclasses implement the start, pause, continue, cancel,
 * delete and completion operations, while this class supplies a free-space check and extraction of
 * a downloaded zip followed by launching the installer for the APK inside. Extraction runs on a
 * new worker thread, records states 6, then 7 or 5, in the database by the app's hash, and reports
 * through the optional myGameHandler and the internal handler. The isUnZiping flag makes calls
 * made during an extraction return at once.
 */
package com.solletia.kuaiwan.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.IUiInterface;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public abstract class Downloader {
	public static final int EXTRACT_ZIPFILE_SUCCESS = 0x1;
	protected Context mContext;
	/** 跟用户状态显示交互的应用 **/
	protected IUiInterface kuaiwanAdapter;
	protected KuaiWanDb kuaiwandb;
	protected Handler myGameHandler;
	protected SystemNotifierManager notifierManager;
	private boolean isUnZiping = false;

	public void setHandler(Handler handler) {
		myGameHandler = handler;
	}

	public abstract void startDownload(DownloadApp downloadApp,
			DownloadService.AppDownloadCallBackListener appDownloadCallBackListener,
			boolean showToast);

	public abstract void destroy();

	public abstract void continueDownload(DownloadApp downloadApp,
			boolean showToast);

	public abstract void pauseDownload(DownloadApp downloadApp);

	public abstract void deleteDownload(DownloadApp downloadApp);

	public abstract void cancelDownload(DownloadApp downloadApp);

	public abstract void startDownload(DownloadApp downloadApp);

	/** 下载完成后统一调用的函数 **/
	public abstract void downloadCompleted(DownloadApp downloadApp);

	/**
	 * 检查磁盘空间是否足够
	 * 
	 * @param totalSizeString
	 * @return 是否足够
	 */
	protected boolean checkFreeSpace(String totalSizeString) {
		// Compares the parsed size with free SD-card space; when space is short, the toast is
		// posted to the handler and false is returned without waiting for it.
		long fileTotalSize = FileUtils.formateFileSize(totalSizeString);
		long freeSpace = FileUtils.getFreeSpaceOnSDCard();
		if (freeSpace < fileTotalSize) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Toast t = Toast.makeText(Config.currentContext,
							Config.currentContext
									.getString(R.string.sdcard_not_enough_space),
							Toast.LENGTH_SHORT);
					t.show();
				}
			});
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Created without an explicit Looper, so it runs on the looper of the thread that constructs
	 * the Downloader; the extraction worker uses it to get back to that thread.
	 */
	protected Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXTRACT_ZIPFILE_SUCCESS:
				// Clearing the flag only once success reaches this thread keeps new extraction
				// requests blocked until the installer is about to start.
				isUnZiping = false;
				// 1.解压完毕
				String apkFilePath = (String) msg.obj;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(new File(apkFilePath)),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/** 解压zip包，包含启动游戏 **/
	public void openDownloadZip(final String filePath,
			final DownloadApp downloadApp, final String zipExtractPath) {
		if (isUnZiping){
			return;
		}
		isUnZiping = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String srcZipPath = filePath;
				downloadApp.state = 6;
				kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
						downloadApp.state);
				if (myGameHandler != null) {
					Message msg = myGameHandler.obtainMessage();
					msg.what = 4107;
					msg.obj = downloadApp;
					msg.sendToTarget();
				}

				String path = Config.SDCARD_ROOT_PATH;
				// A non-empty zipExtractPath is appended to the root with backslashes turned into
				// slashes, e.g. root /r/ plus games\a gives /r/games/a.
				if (zipExtractPath != null && zipExtractPath.length() > 0) {
					path = (Config.SDCARD_ROOT_PATH + zipExtractPath)
							.replace("\\", "/");
				}
				// Extraction runs only when the resolved target stays under the root; otherwise
				// apkName is null and the failure branch records state 5 and shows the toast.
				String apkName = isWithinBase(Config.SDCARD_ROOT_PATH, path)
						? ZipUtils.unzip(srcZipPath, path) : null;
				if (apkName != null) {
					// 2-1.解压成功，修改数据库中filepath
					// 更新下载完成
					downloadApp.state = 7;
					kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
							downloadApp.state);
					String apkFilePath = path + "/" + apkName;
					kuaiwandb.updateFileUrlByAppHash(downloadApp.hash,
							apkFilePath);
					Message msg = handler.obtainMessage(
							EXTRACT_ZIPFILE_SUCCESS, apkFilePath);
					msg.sendToTarget();
				} else {
					// 2-2.解压失败，更新数据库状态
					downloadApp.state = 5;
					kuaiwandb.updateDownloadFileStateByHash(downloadApp.hash,
							downloadApp.state);
					isUnZiping = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(
									Config.currentContext,
									Config.currentContext
											.getString(R.string.unzip_failed),
									Toast.LENGTH_SHORT);
							toast.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Compares canonical paths, so .. is resolved first: with base /a/b, path /a/b/../c becomes
	 * /a/c and fails, and the added separator keeps /a/bc from matching /a/b. An IOException
	 * counts as outside.
	 */
	private static boolean isWithinBase(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
