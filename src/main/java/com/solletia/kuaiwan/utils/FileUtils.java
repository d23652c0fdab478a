/*
 * Storage and file helpers: free and total space on the external card and the phone's data
 * directory, an MD5 hex name for a path, pruning and wiping the image cache, and parsing names,
 * hashes and sizes out of strings. Cache pruning uses getTotalSizeOnDir for its MB total and
 * FileLastModifySort to take the oldest files first. Many methods read Config.currentContext or
 * Config paths, so those must be set before these helpers are called.
 */
package com.solletia.kuaiwan.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;

import com.solletia.kuaiwan.constants.Config;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @Description:文件操作工具类
 */
public final class FileUtils {
	/**缓存多少天后，做清理(便于清理相关缓存文件)  */
	private static final int CACHE_EXPIRED_TIME = 7;

	/**
	 * @Description: 检测sdcard 是否可用
	 */
	public static boolean checkSDCardIsAvailable() {
		// Returns true only for the fully mounted state; a card mounted read-only returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @param path 要转换成MD5的字符串
	 * @return 转换后的路径字符串
	 * @Description: 转换为MD5 的路径字符串
	 */
	public static String getMD5Path(String path) {
		String md5Str = "";
		MessageDigest md5Algorithm = null;
		try {
			md5Algorithm = MessageDigest.getInstance("MD5");
			md5Algorithm.reset();
			md5Algorithm.update(path.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] byteArray = md5Algorithm.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		// Each byte is masked to 0..255 and written as two lowercase hex digits, padding a single
		// digit with 0 (0x0A becomes "0a"), so a 16-byte MD5 digest gives 32 characters.
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		md5Str = md5StrBuff.toString();
		return md5Str;
	}

	/**
	 * @Description: 获取手机存储卡剩余的空间大小
	 */
	public static int getFreeSpaceOnSDCardByMB() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		// The int block count is widened before it is multiplied by the block size, because
		// 1,000,000 blocks of 4096 bytes is about 4.1e9 bytes, beyond the int range; the MB value
		// is then truncated, not rounded.
		double freeSpaceByMB = (double) sf.getAvailableBlocks() * sf.getBlockSize() / 1024d / 1024d;
		return (int) freeSpaceByMB;
	}
	
	public static int getAllSpaceOnSDCardByMB() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		double allSpaceByMB = (double) sf.getBlockCount() * sf.getBlockSize() / 1024d / 1024d;
		return (int) allSpaceByMB;
	}

	/**
	 * @Description: 获取手机存储卡剩余的空间大小
	 */
	public static String getFreeSpaceTextOnSDCard() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		long freeSpace = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		return formateFileSize(freeSpace);
	}
	
	public static String getAllSpaceTextOnSDCard() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		long allSpace = (long) sf.getBlockCount() * sf.getBlockSize();
		return formateFileSize(allSpace);
	}


	/**
	 * @Description: 获取手机存储卡剩余的空间大小
	 */
	public static long getFreeSpaceOnSDCard() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}
	
	public static long getAllSpaceOnSDCard() {
		StatFs sf = new StatFs(Config.SDCARD_ROOT_PATH);
		return (long) sf.getBlockCount() * sf.getBlockSize();
	}

	/**
	 * @Description: 手机的剩余空间
	 */
	public static int getFreeSpaceOnPhoneByMB() {
		// Same calculation as the SD card versions, but measured on Config.ANDROID_DATA_DIRECTORY.
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		double freeSpaceMB = (double) sf.getAvailableBlocks() * sf.getBlockSize() / 1024d / 1024d;
		return (int) freeSpaceMB;
	}
	
	public static int getAllSpaceOnPhoneByMB() {
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		double allSpaceMB = (double) sf.getBlockCount() * sf.getBlockSize() / 1024d / 1024d;
		return (int) allSpaceMB;
	}
	
	/**
	 * @Description: 获取手机剩余的空间
	 */
	public static String getFreeSpaceTextOnPhone() {
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		long freeSpace = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		return formateFileSize(freeSpace);
	}
	
	public static String getAllSpaceTextOnPhone() {
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		long allSpace = (long) sf.getBlockCount() * sf.getBlockSize();
		return formateFileSize(allSpace);
	}

	/**
	 * @Description: 手机的剩余空间
	 */
	public static long getFreeSpaceOnPhone() {
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		return (long) sf.getAvailableBlocks() * sf.getBlockSize();
	}
	
	public static long getAllSpaceOnPhone() {
		StatFs sf = new StatFs(Config.ANDROID_DATA_DIRECTORY);
		return (long) sf.getBlockCount() * sf.getBlockSize();
	}


	/**
	 * @param dirPath 所在路径
	 * @param fileName 文件名
	 * @Description: 清理超过7天没有更新(访问过)的缓存
	 */
	public static void removeExpiredCacheFile(String dirPath, String fileName) {

		File file = new File(dirPath, fileName);
		long currentTime = System.currentTimeMillis();

		// Counts whole days since the last change, rounded down, and deletes only after more than
		// 7 full days, so from day 8 on. A missing file reports lastModified 0, so its age is huge
		// and delete is simply attempted.
		long days = (currentTime - file.lastModified()) / (1000 * 60 * 60 * 24);
		if (days > CACHE_EXPIRED_TIME) {
			LogUtil.i(FileUtils.class, "removeExpiredCacheFile", "clear expired cache file : " + fileName);
			file.delete();
		}
	}

	/**
	 * @param path 缓存文件夹
	 * @Description: 清理缓存。
	 */
	public static boolean removeCacheFiles(String... path) {

		// The limit is in MB and is compared with getTotalSizeOnDir: 10 MB by default, lowered to
		// 1 MB for the internal cache when no card is mounted and no path is given.
		int MAX_CACHE_SIZE = 10;

		// 不指定路径时，采用默认内置sdcard 路径
		if (path.length == 0) {
			path = new String[1];
			if (checkSDCardIsAvailable()) {
				path[0] = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE;
			}
			// 没有sdcard时,手机内存缓存大小1M
			else {
				path[0] = Config.currentContext.getCacheDir().getPath() + "/images/";
				MAX_CACHE_SIZE = 1;
			}
		}

		for (String aPath : path) {

			float totalSize = getTotalSizeOnDir(aPath);

			// Each pass deletes the oldest half plus one of the direct children, then measures
			// again, until the total is under the limit: 10 files lose 6, 1 file loses 1. A folder
			// that cannot be listed returns true at once and skips the remaining paths.
			while (totalSize >= MAX_CACHE_SIZE) {
				// 开始清理缓存文件(最后修改时间最久的前50%文件)

				File imageCacheDir = new File(aPath);
				File[] imageCacheFiles = imageCacheDir.listFiles();

				if (imageCacheFiles == null) {
					return true;
				}
				int removeFileNum = (int) (imageCacheFiles.length * 0.5d + 1);
				// Sorting by ascending lastModified puts the oldest files at the front, where the
				// delete loop starts.
				Arrays.sort(imageCacheFiles, new FileLastModifySort());
				for (int i = 0; i < removeFileNum; i++) {
					LogUtil.i(FileUtils.class, "removeCacheFile", "the cache data more than 10M ,this file will be removed :" + imageCacheFiles[i].getName());
					imageCacheFiles[i].delete();

				}
				totalSize = getTotalSizeOnDir(aPath);
			}
		}	
		return  true;
	}
	
	/**
	 * 删除全部缓存文件
	 */
	public static void removeAllCacheFiles(Handler handler) {

		LogUtil.i(FileUtils.class, "removeAllCacheFiles", "begin remove all cache files ~~");
		
		// Only one folder is cleared: the SD card image cache when the card is mounted, otherwise
		// the app's internal images cache.
		String[] path = new String[1];
		if (checkSDCardIsAvailable()) {
			path[0] = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE;
		}
		else {
			path[0] = Config.currentContext.getCacheDir().getPath() + "/images/";
		}
		boolean isDel=true;
		for (String aPath : path) {
			// Any file counts: the size in MB is rounded, so a cache of a few KB reads 0.
			if (new File(aPath).isDirectory()) {
				File imageCacheDir = new File(aPath);
				File[] imageCacheFiles = imageCacheDir.listFiles();
				// A folder that cannot be listed counts as a failed delete.
				if (imageCacheFiles == null) {
					isDel = false;
					continue;
				}
				for (int i = 0; i < imageCacheFiles.length; i++) {
					File file=imageCacheFiles[i];
					LogUtil.i(FileUtils.class, "removeCacheFile",
							"the cache data  will be removed :" + file.getName());
					// isDel is overwritten for each file, so it ends with the result of the last
					// delete; an empty folder leaves it true.
					isDel=file.delete();
				}
			}
		}
		
		if(handler!=null)
		{
			Message msg = handler.obtainMessage();
			if(isDel)
			{
				// The message is 4114 when isDel is true and 4115 otherwise; the handler's owner
				// decides what each means.
				msg.what =4114;
			}
			else{
				msg.what =4115;
			}
			msg.sendToTarget();
		}
	
	}

	/**
	 * 删除所有文件
	 */
	public static void deleteFiles(String path) {
		File file = new File(path);
		if (file.exists()) {
			// Only direct children are removed; the folder itself stays, and File.delete does not
			// remove child folders that still hold files.
			File[] files = file.listFiles();
			if (files == null) {
				return;
			}
			for (int i = 0; i < files.length; i++) {
				File child = files[i];
				LogUtil.i(FileUtils.class, "deleteFiles", "the file  will be removed :" + child.getName());
				child.delete();
			}
		}
	}

	/**
	 * 文件排序类 内部类
	 */
	public static class FileLastModifySort implements Comparator<File> {
		@Override
		public int compare(File file1, File file2) {
			// Orders files by lastModified, oldest first; equal times compare as 0.
			if (file1.lastModified() > file2.lastModified()) {
				return 1;
			} else if (file1.lastModified() == file2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * @param path 文件夹路径
	 * @return 文件夹中所有文件的大小(m为单位，两位小数)
	 * @Description: 获取一个文件夹下的所有文件的总大小
	 */
	public static float getTotalSizeOnDir(String path) {
		float totalSizeByMB = 0;
		File imageCacheDir = new File(path);
		File[] imageCacheFiles = imageCacheDir.listFiles();
		if (imageCacheFiles != null) {
			long totalSize = 0;
			for (File aFile : imageCacheFiles) {
				totalSize += aFile.length();
			}
			// Only the lengths of direct children are summed, rounded to two decimals in MB:
			// 1,572,864 bytes gives 1.5, and 5,000 bytes (about 0.0048 MB) gives 0.0.
			totalSizeByMB = (float) (Math.round((totalSize / 1024d / 1024d) * 100d) / 100d);
			LogUtil.i(FileUtils.class, "getTotalSizeOnDir", "size=" + totalSizeByMB + " MB");
		}
		return totalSizeByMB;
	}

	/**
	 * @param url 文件下载的链接地址
	 * @return 文件名
	 * @Description: 通过url 地址 获取文件名
	 */
	public static String getFileNameFromUrl(String url) {

		String filename = "";
		try {
			String[] arrs = url.split(File.separator);
			filename = arrs[arrs.length - 1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}

	/**
	 * @return 文件名
	 * @Description: 通过url 地址 获取文件名
	 */
	public static String getFileNameFromP2pUrl(String p2pUrl) {

		String filename = "";
		try {
			String[] arrs;
			// Pipes become commas so both work as field separators: "x|abc|game.zip" gives
			// "game.zip" here and "abc" from getHashFromP2pUrl.
			p2pUrl = p2pUrl.replace("|", ",");
			arrs = p2pUrl.split(",");

			filename = arrs[arrs.length - 1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}
	/**
	 * @return 文件hash码
	 */
	public static String getHashFromP2pUrl(String p2pUrl) {
		
		String hash = "";
		try {
			String[] arrs;
			p2pUrl = p2pUrl.replace("|", ",");
			arrs = p2pUrl.split(",");

			// The hash is the second field; with fewer than two fields the index error is caught
			// and "" is returned.
			hash = arrs[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}


	/**
	 * 按照b kb mb gb tb的大小来来格式化
	 * 
	 * @param byteSize
	 * @return
	 */
	public static String formateFileSize(long byteSize) {
		return Formatter.formatFileSize(Config.currentContext, byteSize);
	}

	/**
	 * 格式化文件大小
	 * 
	 * @param fileSize
	 *            文本文件大小
	 * @return 格式化的文件大小
	 */
	public static long formateFileSize(String fileSize) {

		if (fileSize == null || fileSize.equals("")) {
			return 0;
		}

		long size = 0;

		char[] ss = fileSize.toCharArray();

		StringBuffer number = new StringBuffer();
		StringBuffer unit = new StringBuffer();

		for (char c : ss) {
			// Every character at or below '9' in code order (digits, '.', space) goes to the
			// number, and the rest forms the unit: "1.5MB" splits into 1.5 and "MB", which gives
			// 1,572,864.
			if (c <= '9') {
				number.append(c);
			} else {
				unit.append(c);
			}
		}
		String texts = unit.toString();
		// A string with no numeric characters, such as "KB", makes parseFloat throw
		// NumberFormatException, and it is not caught here.
		float fileSize_copy = Float.parseFloat(number.toString());
		if (texts.equals("B")) {
			size = (long) fileSize_copy;
		} else if (texts.equals("KB")) {
			size = (long) (fileSize_copy * 1024f);
		} else if (texts.equals("MB")) {
			size = (long) (fileSize_copy * 1024f * 1024f);
		} else if (texts.equals("GB")) {
			size = (long) (fileSize_copy * 1024f * 1024f * 1024f);
		}

		// Units are matched case-sensitively; any unit other than B, KB, MB, GB or TB, lowercase
		// "mb" included, leaves size at 0.
		if (texts.equals("TB")) {
			size = (long) (fileSize_copy * 1024f * 1024f * 1024f * 1024f);
		}
		return size;
	}

	
	/**
	 * 在新线程中删除单一文件
	 * 
	 * @param fileName
	 */
	public static void  deleteFile(final String fileName){

		if(fileName!=null){
			
			// Deletion runs on a new thread, so the method returns before the file is gone; only
			// an existing regular file is deleted, and a null name starts no thread.
			Thread run=new Thread() {
				public void run() {
					LogUtil.i("delteFile", "delete file: "+fileName);
					File file=new File(fileName);
					if(file.isFile()&&file.exists()){
						file.delete();
					}
				}
				
			};
			run.
			start();
		}
		
	}
	
}
