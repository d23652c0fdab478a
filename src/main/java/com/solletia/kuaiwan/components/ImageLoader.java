package com.solletia.kuaiwan.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.store.KuaiWanPrefs;
import com.solletia.kuaiwan.utils.FileUtils;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 该工具类实现四层缓存(内存缓存、重用缓存、SD卡缓存、手机内部空间缓存)
 * 
 */
public class ImageLoader {
	/**
	 * Selects which download setting gates a network fetch in loadImage.
	 */
	public static final int TYPE_ICON = 0;
	public static final int TYPE_SHOT_SCREEN = 1;

	/**
	 * 回调类,用来通知外部回调事件
	 * 
	 */
	public static class ImageLoaderCallbackListener {
		/**
		 * Default no-ops; override the variant that matches the load call. All of them run on the
		 * handler thread.
		 */
		public void loadImageCompleted(String imageUrl, Drawable drawable) {
		} // end loadImageCompleted

		public void loadImageCompleted(String imageUrl, int pos, Drawable drawable) {
		} // end loadImageCompleted
		
		// GIF
		public void loadImageCompleted(String imageUrl, String path) {
		} // end loadImageCompleted
	} // end ImageLoaderCallbackListener

	private ExecutorService executorService;// 工作者线程池
	private static ImageLoader mInstance;
	private static final Object syncObject = new Object(); // 防止多线程下重复创建单例对象
	private final int MOST_USED_CACHE_CAPACITY = 30; // 重用图片缓存容量的大小
	private final float DEFAULT_LOAD_FACTOR = 0.75f; // 负载因子
	/**
	 * new Handler() binds to the looper of the thread that builds the singleton, so the first
	 * getInstance call must come from a thread with a Looper. Every completion callback then runs
	 * on that thread.
	 */
	private Handler mHandler = new Handler();

	// 最常使用的缓存(按访问顺序排列)
	private LinkedHashMap<String, Drawable> imageCacheMostUsed;

	// 最少使用的缓存(软引用)
	private HashMap<String, SoftReference<Drawable>> imageCacheLeastUsed;

	/**
	 * Ten worker threads download in parallel; further requests wait in the pool's queue.
	 */
	private ImageLoader() {
		// 首先尝试从内存中读取图片数据，其次从SD卡读取图片，再其次通过网络加载
		// 缓存策略: 重用图片缓存、SD卡缓存、手机内部空间缓存
		// 在此指定10个线程来执行异步请求
		executorService = Executors.newFixedThreadPool(10);

		// 初始化内存缓存
		imageCacheLeastUsed = new HashMap<String, SoftReference<Drawable>>(
				MOST_USED_CACHE_CAPACITY);
		// 初始化内存缓存
		imageCacheMostUsed = new LinkedHashMap<String, Drawable>(
				MOST_USED_CACHE_CAPACITY, DEFAULT_LOAD_FACTOR, true) {
			private static final long serialVersionUID = 1L;

			/**
			 * 在 put 或 putAll 之后调用，返回 true 时移除最旧的条目，
			 * 被移除的条目转存到软引用缓存中
			 */
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
				boolean flag = false;
				int size = size();
				// Runs inside put while the caller holds the imageCacheMostUsed lock, so the soft
				// map lock is always taken second; keep that order everywhere. Only the 31st entry
				// pushes out the eldest, least recently accessed one.
				if (size > MOST_USED_CACHE_CAPACITY) {
					LogUtil.i("removeEldestEntry", "size=" + size
							+ ", remove key=" + eldest.getKey());
					flag = true;
					// Evicted images are kept only behind a soft reference. The soft map has no
					// size limit and drops a key only when a lookup finds its referent cleared.
					synchronized (imageCacheLeastUsed) {
						imageCacheLeastUsed.put(
								eldest.getKey(),
								new SoftReference<Drawable>(eldest
										.getValue()));
					}
				} // end if
				return flag;
			} // end removeEldestEntry
		};
	} // end ImageLoader

	/**
	 * Locks on every call, not just the first; the constructor runs once.
	 */
	public static ImageLoader getInstance() {
		synchronized (syncObject) {
			if (mInstance != null) {
				return mInstance;
			} // end if
			mInstance = new ImageLoader();
		} // end synchronized
		return mInstance;
	} // end getInstance

	// gif 加载
	public String loadImageGif(final String imageUrl,
			final ImageLoaderCallbackListener callBackListener) {
		// Returns the cached GIF file path if present; otherwise returns null and downloads in the
		// background. The listener's (url, path) method is then called whenever the response was
		// 200, with a null path if storage was short or the write failed.
		String gifPath = null;
		if (!StringUtils.isBlank(imageUrl)) {
			String sdCardCachePath = null;
			final boolean sdcardIsAvailable = FileUtils.checkSDCardIsAvailable();
			// 先从SD卡或手机内部空间找
			if (sdCardCachePath == null) {
				if (sdcardIsAvailable) {
					sdCardCachePath = loadGifImageDataFromSDCard(imageUrl);
				} else {
					sdCardCachePath = loadGifImageDataFromPhone(imageUrl);
				}
				if (sdCardCachePath != null) {
					return sdCardCachePath;
				} // endif
			} // end if
			// 提交到线程池中异步下载图片
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					InputStream in = loadGifImageDataFromInternet(imageUrl);
					String path = null;
					if (in != null) {
						// 然后存到SD卡中(如果SD卡的容量满足需求)
						if (sdcardIsAvailable) { // 如果SD卡可用
							// 如果剩余空间不小于5M
							if (FileUtils.getFreeSpaceOnSDCardByMB() >= 5) {
								// The save methods read the HTTP stream to the end and close it.
								path = saveImageToSDCard(imageUrl, in);
							} // endif
						} else {
							// 否则,缓存到手机内部空间,前提是剩余空间必须不小于1M
							if (FileUtils.getFreeSpaceOnPhoneByMB() >= 1) {
								path = saveImageToPhoneCache(imageUrl, in);
							} // end if
						} // end
						try {
							in.close(); // still open when too little space let no save method run
						} catch (IOException e) {
							e.printStackTrace();
						}
						final String imgPath = path;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callBackListener.loadImageCompleted(imageUrl,
										 imgPath);
							} // end run
						});
					} // endif
				} // end run
			});
		} // end if
		return gifPath;
	} // end loadImageGif
	
	/**
	 * Returns the drawable at once when it is in memory or in the file cache, otherwise null. On
	 * null the image is fetched in the background. The listener's (url, drawable) method runs on
	 * the handler thread only if the download decodes, so failures give no callback. A blank URL
	 * returns null and starts nothing.
	 */
	public Drawable loadImage(final int imageType, final String imageUrl,
			final ImageLoaderCallbackListener callBackListener) {
		Drawable drawable = null;
		if (!StringUtils.isBlank(imageUrl)) {
			// 先从内存中加载图片,如果存在就直接返回处理
			drawable = loadImageDataFromCache(imageUrl);
			if (drawable != null) {
				return drawable;
			} // end if

			// The storage choice is made here, at request time, and the worker writes to the same
			// place even if the card state changes meanwhile.
			final boolean sdcardIsAvailable = FileUtils
					.checkSDCardIsAvailable();

			// 如果内存中没有图片缓存,就先从SD卡或手机内部空间读取
			if (drawable == null) {
				// 先从SD卡或手机内部空间找
				if (sdcardIsAvailable) {
					drawable = loadImageDataFromSDCard(imageUrl);
				} else {
					drawable = loadImageDataFromPhone(imageUrl);
				}
				if (drawable != null) {

					// 如果存在，先保存到内存中
					saveImageToCache(imageUrl, drawable);
					return drawable;
				} // endif

			} // end if

			// 不存在，就需要到网络下载了
			// 判断用户是否允许下载图片
			// 如果不能，就不要再继续下去了(返回null)
			KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
			// Only TYPE_ICON and TYPE_SHOT_SCREEN are gated by settings; any other type always
			// downloads.
			if (imageType == TYPE_ICON
					&& !kwPrefs.getBooleanValueForSetting("load_app_icon")) {
				return drawable;
			} // end if

			if (imageType == TYPE_SHOT_SCREEN
					&& !kwPrefs.getBooleanValueForSetting("load_app_shotscreen")) {
				return drawable;
			} // end if

			// 提交到线程池中异步下载图片
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					Drawable netDrawable = loadImageDataFromInternet(imageUrl);
					LogUtil.i("loadImage", "begain loading image=" + imageUrl
							+ "; drawable=" + netDrawable);
					// The memory cache is filled before the disk write and before the callback is
					// posted, so a lookup made from the callback already hits.
					if (netDrawable != null) {
						// 如果下载成功，先保存到缓存中去
						saveImageToCache(imageUrl, netDrawable);

						// 然后存到SD卡中(如果SD卡的容量满足需求)
						if (sdcardIsAvailable) { // 如果SD卡可用
							// 如果剩余空间不小于5M
							if (FileUtils.getFreeSpaceOnSDCardByMB() >= 5) {
								// With less than 5 MB free on the card, or less than 1 MB in
								// internal storage, the image stays only in memory.
								saveImageToSDCard(imageUrl, netDrawable);
							} // endif
						} else {
							// 否则,缓存到手机内部空间,前提是剩余空间必须不小于1M
							if (FileUtils.getFreeSpaceOnPhoneByMB() >= 1) {
								saveImageToPhoneCache(imageUrl, netDrawable);
							} // end if
						} // end

						mHandler.post(new Runnable() {
							@Override
							public void run() {
								callBackListener.loadImageCompleted(imageUrl,
										netDrawable);
							} // end run
						});
					} // endif
				} // end run
			});
		} // end if
		return drawable;
	} // end loadImage

	/**
	 * 加载图片，回调时带回控件的位置索引
	 * 
	 * @param imageUrl
	 *            网址
	 * @param callBackListener
	 *            加载完成的回调
	 * @param pos
	 *            控件的位置索引
	 * @return 缓存中已有的图片，否则返回null并异步下载
	 */
	public Drawable loadImage(final int imageType, final String imageUrl,
			final int pos, final ImageLoaderCallbackListener callBackListener) {
		// Same flow as the three-argument overload, but imageUrl is not checked for blank here.
		// The listener's (url, pos, drawable) method is called so the caller can match the result
		// to a list position.
		Drawable drawable = null;
		// 先从内存中加载图片,如果存在就直接返回处理
		drawable = loadImageDataFromCache(imageUrl);
		if (drawable != null) {
			return drawable;
		} // end if

		final boolean sdcardIsAvailable = FileUtils.checkSDCardIsAvailable();
		// 如果内存中没有图片缓存,就先从SD卡或手机内部空间读取
		if (drawable == null) {
			// 先从SD卡或手机内部空间找
			if (sdcardIsAvailable) {
				drawable = loadImageDataFromSDCard(imageUrl);
			} else {
				drawable = loadImageDataFromPhone(imageUrl);
			}
			if (drawable != null) {
				// 然后存到内存中
				saveImageToCache(imageUrl, drawable);
				return drawable;
			} // endif
		} // end if

		// 不存在，就需要到网络下载了
		// 判断用户是否允许下载图片
		// 如果不能，就不要再继续下去了(返回null)
		KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
		if (imageType == TYPE_ICON
				&& !kwPrefs
						.getBooleanValueForSetting("load_app_icon")) {
			return drawable;
		} // end if

		if (imageType == TYPE_SHOT_SCREEN
				&& !kwPrefs
						.getBooleanValueForSetting("load_app_shotscreen")) {
			return drawable;
		} // end if

		// 提交到线程池中异步下载图片
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				Drawable netDrawable = loadImageDataFromInternet(imageUrl);
				LogUtil.i("loadImage", "begain loading image=" + imageUrl
						+ "; drawable=" + netDrawable);
				if (netDrawable != null) {
					// 如果下载成功，先保存到缓存中去
					saveImageToCache(imageUrl, netDrawable);

					// 然后存到SD卡中(如果SD卡的容量满足需求)
					if (sdcardIsAvailable) { // 如果SD卡可用
						// 如果剩余空间不小于5M
						if (FileUtils.getFreeSpaceOnSDCardByMB() >= 5) {
							saveImageToSDCard(imageUrl, netDrawable);
						} // endif
					} else {
						// 否则,缓存到手机内部空间,前提是剩余空间必须不小于1M
						if (FileUtils.getFreeSpaceOnPhoneByMB() >= 1) {
							saveImageToPhoneCache(imageUrl, netDrawable);
						} // end if
					} // end

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							callBackListener.loadImageCompleted(imageUrl, pos,
									netDrawable);
						} // end run
					});
				} // endif
			} // end run
		});
		return drawable;
	} // end loadImage

	/**
	 * 从互联网下载图片数据
	 * 
	 * @param imgUrl
	 *            图片的URL地址
	 * @return 返回下载下来的图片，失败时返回null
	 */
	private Drawable loadImageDataFromInternet(String imgUrl) {
		// Any exception, or data that does not decode, yields null.
		Drawable drawable = null;
		InputStream is = null;
		try {
			URL img_url = new URL(imgUrl);
			is = img_url.openStream();
			drawable = Drawable.createFromStream(is, "src");
			if (drawable == null) {
				LogUtil.e("jake", "drawable--->url----------->\n" + imgUrl);
			}
		} catch (Exception e) {
			LogUtil.e("ImageLoader", "loadImageDataFromInternet imgUrl="
					+ imgUrl);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	} // end loadImageDataFromInternet
 
	/**
	 * Returns the live response body only for status 200, else null. The caller must read and
	 * close it.
	 */
	private InputStream loadGifImageDataFromInternet(String imgUrl) {
		InputStream is = null;
		HttpClient getClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(imgUrl);
			HttpResponse response = getClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
			}
		} catch (Exception e) {
			LogUtil.e("ImageLoader", "loadImageDataFromInternet imgUrl="
					+ imgUrl);
		} finally {
			// with no body handed out, nothing else releases the connection
			if (is == null) {
				getClient.getConnectionManager().shutdown();
			}
		}
		return is;
	} // end loadGifImageDataFromInternet

	/**
	 * 从软件内部加载图片数据
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @return 返回加载的图片
	 */
	private Drawable loadImageDataFromCache(String imageUrl) {
		Drawable drawable = null;

		// On a hit the entry is removed and put back, which leaves it at the tail as the last
		// candidate for eviction. The size stays the same, so no eviction runs.
		synchronized (imageCacheMostUsed) {
			// 检查是否存在
			if (imageCacheMostUsed.containsKey(imageUrl)) { // 存在
				// 从缓存中取出
				drawable = imageCacheMostUsed.get(imageUrl);

				// 如果取出使用
				// 那么先删除，再重新放入
				imageCacheMostUsed.remove(imageUrl);

				// 然后再放入map中(即把图片放在map的结尾)
				imageCacheMostUsed.put(imageUrl, drawable);
				return drawable;
			} // end if
		} // end synchronized

		// The most-used lock is already released here, so this method never holds both locks at
		// once.
		synchronized (imageCacheLeastUsed) {
			// 检查是否存在,不存在，可能内存缓存已被回收
			if (imageCacheLeastUsed.containsKey(imageUrl)) { // 存在
				// 从缓存中取出
				SoftReference<Drawable> drawableRef = imageCacheLeastUsed
						.get(imageUrl);

				drawable = drawableRef.get();
				if (drawable != null) {
					// A soft-cache hit is returned without being moved back into the most-used
					// map.
					return drawable;
				} else {
					// 如果取不到，可能是内存缓存被回收了，那么就从缓存列表中删除
					imageCacheLeastUsed.remove(imageUrl);
				} // end if
			} // end if
		} // end synchronized
		return drawable;
	} // end loadImageDataFromCache

	/**
	 * 从SD卡加载图片数据
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @return 返回加载的图片
	 */
	private Drawable loadImageDataFromSDCard(String imageUrl) {
		Drawable drawable = null;
		KuaiWanPrefs kwPrefs = KuaiWanPrefs
				.getInstance(Config.currentContext);
		// 获取存在SP中的MD5值，该值可能为null
		String relaPath = kwPrefs.getMD5ValueByUrl(imageUrl);
		// With no stored mapping, the SD lookup falls back to the name computed from the URL, so
		// cached files are still found without the preference entry.
		if (relaPath == null) {
			relaPath = FileUtils.getMD5Path(imageUrl);
		}
		String finalFilePath = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE
				+ relaPath;
		File imgPath = new File(finalFilePath);
		// 当SD卡的缓存中存在的时候
		if (imgPath.exists()) {
			LogUtil.i("loadImageDataFromSDCard", finalFilePath);
			FileInputStream in = null;// 文件流变量
			BufferedOutputStream bos = null;// 带有缓冲功能的输出流
			ByteArrayOutputStream baos = null;// 字节数组输出流
			byte[] buf = new byte[4096];
			byte[] bits = null;
			try {
				in = new FileInputStream(imgPath);
				baos = new ByteArrayOutputStream();
				// 提高写入流的读写效率，提高速度
				bos = new BufferedOutputStream(baos, buf.length);
				int len = 0;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);// 写入内存
				} // end while
				bos.flush();
				bits = baos.toByteArray();// 获取图片的字节数据
				drawable = buildDrawable(bits);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bos != null) {
						bos.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} // end try catch
		} else { // 否则，就从SP中删除该条数据
			// A missing file drops the stored URL mapping.
			KuaiWanPrefs.getInstance(Config.currentContext).removeUrlByKey(
					imageUrl);
		} // end if else
		return drawable;
	} // end loadImageDataFromSDCard

	/**
	 * 从SD卡加载GIF
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @return GIF图片所在的路径
	 */
	private String loadGifImageDataFromSDCard(String imageUrl) {
		String gifPath = null;
		KuaiWanPrefs kwPrefs = KuaiWanPrefs
				.getInstance(Config.currentContext);
		// 获取存在SP中的MD5值，该值可能为null
		String relaPath = kwPrefs.getMD5ValueByUrl(imageUrl);
		if (relaPath == null) {
			relaPath = FileUtils.getMD5Path(imageUrl);
		}
		String finalFilePath = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE + relaPath;
		// GIFs use the same MD5 name plus .gif, so a URL's static and GIF copies sit side by side.
		File gifFile = new File(finalFilePath + ".gif");
		// 当SD卡的缓存中存在的时候
		if (gifFile.exists()) {
			gifPath = gifFile.getPath();
		} // end if
		return gifPath;
	} // end loadGifImageDataFromSDCard

	/**
	 * 从手机内部空间加载图片数据
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @return 返回加载的图片
	 */
	private Drawable loadImageDataFromPhone(String imageUrl) {
		Drawable drawable = null;
		KuaiWanPrefs kwPrefs = KuaiWanPrefs
				.getInstance(Config.currentContext);
		// 获取存在SP中的MD5值，该值可能为null
		String relaPath = kwPrefs.getMD5ValueByUrl(imageUrl);
		// 如果为null，返回null即可
		if (relaPath == null)
			return null;
		// Reached only when a mapping exists. Unlike the SD path, internal storage has no fallback
		// to the computed name.
		String finalFilePath = Config.currentContext.getCacheDir().getPath()
				+ "/images/" + relaPath;
		LogUtil.i("loadImageDataFromPhone", finalFilePath);
		File imgPath = new File(finalFilePath);
		// 当手机内部缓存中存在的时候
		if (imgPath.exists()) {
			FileInputStream in = null;// 文件流变量
			BufferedOutputStream bos = null;// 带有缓冲功能的输出流
			ByteArrayOutputStream baos = null;// 字节数组输出流
			byte[] buf = new byte[4096];
			byte[] bits = null;
			try {
				in = new FileInputStream(imgPath);
				baos = new ByteArrayOutputStream();
				// 提高写入流的读写效率，提高速度
				bos = new BufferedOutputStream(baos, buf.length);
				int len = 0;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);// 写入内存
				} // end while
				bos.flush();
				bits = baos.toByteArray();// 获取图片的字节数据
				// 将图片字节数据转成Drawable
				drawable = buildDrawable(bits);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (bos != null) {
						bos.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} // end try catch
		} else { // 否则，就从SP中删除该条数据
			KuaiWanPrefs.getInstance(Config.currentContext)
					.removeUrlByKey(imageUrl);
		} // end if else
		return drawable;
	} // end loadImageDataFromPhone

	/**
	 * 从手机内部空间加载Gif图片的路径
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @return GIF图片所在的路径
	 */
	private String loadGifImageDataFromPhone(String imageUrl) {
		String gifPath = null;
		KuaiWanPrefs kwPrefs = KuaiWanPrefs
				.getInstance(Config.currentContext);
		// 获取存在SP中的MD5值，该值可能为null
		String relaPath = kwPrefs.getMD5ValueByUrl(imageUrl);
		// 如果为null，返回null即可
		if (relaPath != null) {
			String finalFilePath = Config.currentContext.getCacheDir().getPath()
					+ "/images/" + relaPath;
			LogUtil.i("loadImageDataFromPhone", finalFilePath);
			File gifFile = new File(finalFilePath + ".gif");
			// 当手机内部缓存中存在的时候
			if (gifFile.exists()) {
				gifPath = gifFile.getPath();
			} // end if
		} // end if
		return gifPath;
	} // end loadGifImageDataFromPhone

	/**
	 * 保存图片到程序缓存
	 * 
	 * @param imageUrl
	 *            图片的URL
	 * @param drawable
	 *            图片
	 */
	private void saveImageToCache(String imageUrl, Drawable drawable) {
		// 同时保存到内部缓存机制中
		synchronized (imageCacheMostUsed) {
			imageCacheMostUsed.put(imageUrl, drawable);
		} // end synchronized
	} // end saveImageToCache

	/**
	 * 保存图片到SD卡
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param drawable
	 *            图片对象
	 */
	private void saveImageToSDCard(String imageUrl, Drawable drawable) {
		// 保存URL对应的MD5值到SP中
		String relaPath = FileUtils.getMD5Path(imageUrl);
		KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
		// The mapping is stored before the file is written, so it exists even if the write fails.
		// The next read then finds no file and removes it.
		kwPrefs.putUrlMD5Value(imageUrl, relaPath);

		String finalDir = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE;
		File imgPath = new File(finalDir);
		boolean flag = true;
		if (!imgPath.exists()) { // 如果目录不存在
			flag = imgPath.mkdirs();
			LogUtil.i("saveImageToSDCard", "flag=" + flag);
		} // end if

		// 创建成功
		if (flag) {
			BufferedOutputStream bos = null;
			try {
				File f = new File(finalDir + relaPath);

				// 如果文件存在就不要在写入
				if (f.exists()) {
					// An existing file is kept as is; a cached name is never rewritten.
					return;
				} // end if

				LogUtil.i("saveImageToSDCard", finalDir);

				f.createNewFile(); // 创建文件

				// 提高写入流的读写效率，提高速度
				bos = new BufferedOutputStream(new FileOutputStream(f));

				// 存储文件
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				// The drawable must be a BitmapDrawable, and only IOException is caught here. The
				// bitmap is always re-encoded as PNG whatever format was downloaded; PNG is
				// lossless and ignores the quality value.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush(); // 写入文件
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					} // end try catch
				} // end if
			} // end try catch
		} // end if
	} // end saveImageToSDCard

	/**
	 * 保存GIF图片到SD卡
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param is
	 *            图片数据输入流
	 * @return GIF图片所在的路径，失败时返回null
	 */
	private String saveImageToSDCard(String imageUrl, InputStream is) {
		String gifPath = null;
		// 保存URL对应的MD5值到SP中
		String relaPath = FileUtils.getMD5Path(imageUrl);
		KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
		kwPrefs.putUrlMD5Value(imageUrl, relaPath);

		String finalDir = Config.SDCARD_PATH_KUAIWAN_CACHE_IMAGE;
		File imgPath = new File(finalDir);
		boolean flag = true;
		if (!imgPath.exists()) { // 如果目录不存在
			flag = imgPath.mkdirs();
			LogUtil.i("saveImageToSDCard", "flag=" + flag);
		} // end if

		// 创建成功
		if (flag) {
			FileOutputStream os = null;
			File f = new File(finalDir + relaPath + ".gif");
			try {
				// 如果文件存在就不要在写入
				if (f.exists()) {
					// Returns without reading the stream; the finally block still closes it.
					return f.getPath();
				} // end if

				os = new FileOutputStream(f); // 创建文件
				byte[] buffer = new byte[4096];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}

				gifPath = f.getPath();
			} catch (IOException e) {
				e.printStackTrace();
				f.delete(); // a part written would pass later for a cached GIF
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} // end try catch
			} // end try catch
		} // end if
		return gifPath;
	} // end saveImageToSDCard

	/**
	 * 保存图片在手机内部存储空间缓存
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param drawable
	 *            图片对象
	 */
	private void saveImageToPhoneCache(String imageUrl, Drawable drawable) {
		// 保存URL对应的MD5值到SP中
		String relaPath = FileUtils.getMD5Path(imageUrl);
		KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
		kwPrefs.putUrlMD5Value(imageUrl, relaPath);

		String finalDir = Config.currentContext.getCacheDir().getPath()
				+ "/images/";
		File imgPath = new File(finalDir);
		boolean flag = true;
		if (!imgPath.exists()) { // 如果目录不存在
			flag = imgPath.mkdirs();
			LogUtil.i("saveImageToPhoneCache", "flag=" + flag);
		} // end if

		// 创建成功
		if (flag) {
			BufferedOutputStream bos = null;
			try {
				File f = new File(finalDir + relaPath);

				// 如果文件存在就不要在写入
				if (f.exists()) {
					return;
				} // end if

				LogUtil.i("saveImageToInternalCache", finalDir);

				f.createNewFile(); // 创建文件

				// 提高写入流的读写效率，提高速度
				bos = new BufferedOutputStream(new FileOutputStream(f));

				// 存储文件
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush(); // 写入文件
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					} // end try catch
				} // end if
			} // end try catch
		} // end if
	} // end saveImageToPhoneCache

	/**
	 * 保存GIF图片在手机内部存储空间缓存
	 * 
	 * @param imageUrl
	 *            图片的URL地址
	 * @param is
	 *            图片数据输入流
	 * @return GIF图片所在的路径，失败时返回null
	 */
	private String saveImageToPhoneCache(String imageUrl, InputStream is) {
		String gifPath = null;
		// 保存URL对应的MD5值到SP中
		String relaPath = FileUtils.getMD5Path(imageUrl);
		KuaiWanPrefs kwPrefs = KuaiWanPrefs.getInstance(Config.currentContext);
		kwPrefs.putUrlMD5Value(imageUrl, relaPath);

		String finalDir = Config.currentContext.getCacheDir().getPath()
				+ "/images/";
		File imgPath = new File(finalDir);
		boolean flag = true;
		if (!imgPath.exists()) { // 如果目录不存在
			flag = imgPath.mkdirs();
			LogUtil.i("saveImageToPhoneCache", "flag=" + flag);
		} // end if

		// 创建成功
		if (flag) {
			FileOutputStream os = null;
			File f = new File(finalDir + relaPath + ".gif");
			try {
				// 如果文件存在就不要在写入
				if (f.exists()) {
					return f.getPath();
				} // end if

				os = new FileOutputStream(f); // 创建文件

				byte[] buffer = new byte[4096];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}

				gifPath = f.getPath();
			} catch (IOException e) {
				e.printStackTrace();
				f.delete(); // a part written would pass later for a cached GIF
			} finally {
				try {
					if (os != null) {
						os.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} // end try catch
			} // end try catch
		} // end if

		return gifPath;
	} // end saveImageToPhoneCache

	/**
	 * 将字节流转化为Drawable对象
	 * 
	 * @param imgByte
	 *            字节流
	 * @return Drawable对象
	 */
	private Drawable buildDrawable(byte[] imgByte) {
		Drawable drawable = null;
		if (imgByte != null) {
			// 调用系统分配共享内存来存储图片,共享内存由系统维护
			// 在系统内存不足时自动释放，防止出现OOM
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inPurgeable with inInputShareable lets the system free the pixels under memory
			// pressure and decode again from the byte array, which it may keep instead of copying.
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inPurgeable = true;// 由系统维护
			opts.inInputShareable = true;// 由系统维护
			ByteArrayInputStream bais = new ByteArrayInputStream(imgByte);
			// Bytes that do not decode give null, so a damaged cached file is fetched again.
			Bitmap bitmap = BitmapFactory.decodeStream(bais, null, opts);
			if (bitmap != null) {
				drawable = new BitmapDrawable(Config.currentContext.getResources(),
						bitmap);
			}
		} // end if
		return drawable;
	} // end buildDrawable

} // end ImageLoader
