/*
 * Full-screen viewer that pages through screenshot URLs taken from the intent extras "shot_imgs"
 * and "position", with a dot indicator following the selected page. Each page's ImageView is
 * filled through ImageLoader. Ordinary images become bitmaps, and a wider-than-tall one can switch
 * the activity to landscape. URLs ending in "gif" resolve to a local file, which is decoded into
 * frames on a worker thread and animated by a PlayGifTask that keeps re-posting itself on the
 * view. Started GIF tasks are recorded by URL in gifPlayTaskList, so onDestroy can stop them and
 * recycle their frame bitmaps.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.components.ImageLoader.ImageLoaderCallbackListener;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.ui.view.KwFlingGallery;
import com.solletia.kuaiwan.ui.view.ShotImgPointView;
import com.solletia.kuaiwan.utils.CommonUtil;
import com.solletia.kuaiwan.utils.GifHelper;
import com.solletia.kuaiwan.utils.GifHelper.GifFrame;
import com.solletia.kuaiwan.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 游戏详情页面查看游戏截图的activity
 * 
 * 
 */
public class ShotImgShowActivity extends Activity {
     private static final String TAG = "ShotImgShowActivity";
	private KwFlingGallery mGallery = null;
	private int position = 0;
	/**
	 * Screenshot URLs from the intent, or five empty strings when none were passed; the adapters,
	 * the dot indicator and the GIF loading all index into this list by page position.
	 */
	private ArrayList<String> imgs;
	private ShotImgPointView numView = null;
	private ArrayList<ImageView> ivList = null;
	private ArrayList<ImageView> imgViewList = null;
	private ViewPager vp_shot;
	/**
	 * Most recently started GIF task; gifPlayTaskList below keeps the started tasks by URL for
	 * cleanup.
	 */
	private PlayGifTask mGifTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_shot_img_show_activity);
		imgViewList = new ArrayList<ImageView>();
		// getData must run before initUi, because the pager adapter and the dot indicator read
		// imgs and position.
		getData();
		initUi();
	}

	private void getData() {
		imgs = this.getIntent().getStringArrayListExtra("shot_imgs");
		position = this.getIntent().getIntExtra("position", 0);
		// A missing or empty list becomes five empty entries, which the pager shows as five
		// placeholder backgrounds.
		if (imgs == null || imgs.size() == 0) {
			imgs = new ArrayList<String>();
			for (int i = 0; i < 5; i++) {
				imgs.add(i, "");
			}
		}
	}

	private void initUi() {
		mGallery = (KwFlingGallery) findViewById(R.id.shot_img_show_gallery);
		vp_shot = (ViewPager) findViewById(R.id.vp_shot);
		LogUtil.e("aa", "pageadapter");
		mGallery.setVisibility(View.GONE);
		vp_shot.setVisibility(View.VISIBLE);
		vp_shot.setAdapter(new VPAdapter());
		// Jumps to the page the caller chose; the indicator is later set to the same index, so
		// both start in step.
		vp_shot.setCurrentItem(position);

		vp_shot.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// numView is assigned further down in initUi, and the listener is attached after
				// setCurrentItem, so it only fires on later page changes.
				numView.setSelected(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		int size = imgs.size();
		numView = (ShotImgPointView) findViewById(R.id.shot_img_show_numview);
		numView.setPointNum(size);
		numView.setSelected(position);
	}

	/**
	 * Gallery adapter that fills one ImageView per URL in the same way viewPagerAddView does,
	 * reusing the view passed in when there is one.
	 */
	private class ShotImgAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public Object getItem(int position) {
			return imgs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView iv = null;
			if (convertView == null) {
				iv = new ImageView(ShotImgShowActivity.this);
				convertView = iv;
				iv.setTag(convertView);
			} else {
				iv = (ImageView) convertView.getTag();
			}
			if (!imgs.get(position).equals("")) {
				String[] arr = imgs.get(position).split("\\.");
				String suffix = "";
				if (arr.length > 0) {
					suffix = arr[arr.length - 1];
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				final ImageView view = iv;
				Drawable drawable = null;
				if (suffix.toLowerCase().equals("gif")) {
					String path = imageLoader.loadImageGif(imgs.get(position),
							new ImageLoaderCallbackListener() {

								@Override
								public void loadImageCompleted(String url,
										String path) {
									loadImage(imgs.get(position), view, path);
								}
							});

					loadImage(imgs.get(position), iv, path);

				} else {
					drawable = imageLoader.loadImage(ImageLoader.TYPE_SHOT_SCREEN,
							imgs.get(position),
							new ImageLoaderCallbackListener() {

								@Override
								public void loadImageCompleted(String url,
										Drawable drawable) {
									Bitmap tmp = adjustDrawable(drawable);
									view.setLayoutParams(new LayoutParams(
											LayoutParams.FILL_PARENT,
											LayoutParams.FILL_PARENT));
									view.setImageBitmap(tmp);
								}
							});
				}
				if (drawable != null) {
					Bitmap tmp = adjustDrawable(drawable);
					iv.setLayoutParams(new LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					iv.setImageBitmap(tmp);
				} else {
					iv.setImageResource(R.drawable.bg_shot_small);
				}

			} else {
				iv.setImageResource(R.drawable.bg_shot_small);
			}
			return convertView;
		}

	}

	class VPAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Builds a fresh ImageView for each page, and destroyItem removes it, so views are not
			// shared between pages.
			View view = viewPagerAddView(position);
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return imgs == null ? 0 : imgs.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are matched by identity, since instantiateItem returns the very view it added.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

	/**
	 * Creates the page view for one URL. An empty URL, or an image the loader cannot return at
	 * once, shows the bg_shot_small placeholder until a loader callback replaces it. A non-GIF
	 * drawable returned immediately is shown right away.
	 */
	View viewPagerAddView(final int position) {
		final ImageView iv = new ImageView(ShotImgShowActivity.this);
		if (!imgs.get(position).equals("")) {
			// The suffix is the text after the last dot, compared case-insensitively: "a/b.GIF"
			// gives "GIF" and takes the GIF branch, while a URL with no dot yields the whole
			// string and takes the bitmap branch.
			String[] arr = imgs.get(position).split("\\.");
			String suffix = "";
			if (arr.length > 0) {
				suffix = arr[arr.length - 1];
			}
			ImageLoader imageLoader = ImageLoader.getInstance();
			Drawable drawable = null;
			if (suffix.toLowerCase().equals("gif")) {
				// Both the path returned now and the one handed to the callback go to loadImage,
				// which skips a null, empty or missing file, so either one can start the
				// animation.
				String path = imageLoader.loadImageGif(imgs.get(position),
						new ImageLoaderCallbackListener() {

							@Override
							public void loadImageCompleted(String url,
									String path) {
								loadImage(imgs.get(position), iv, path);
							}
						});

				loadImage(imgs.get(position), iv, path);

			} else {
				drawable = imageLoader.loadImage(ImageLoader.TYPE_SHOT_SCREEN,
						imgs.get(position),
						new ImageLoaderCallbackListener() {

							@Override
							public void loadImageCompleted(String url,
									Drawable drawable) {
								// adjustDrawable may also request landscape here for a wide image.
								Bitmap tmp = adjustDrawable(drawable);
								ViewPager.LayoutParams lps = new ViewPager.LayoutParams();
								iv.setLayoutParams(lps);
								iv.setImageBitmap(tmp);
							}
						});
			}
			if (drawable != null) {
				Bitmap tmp = adjustDrawable(drawable);
				ViewPager.LayoutParams lps = new ViewPager.LayoutParams();
				iv.setLayoutParams(lps);
				iv.setImageBitmap(tmp);
			} else {
				iv.setImageResource(R.drawable.bg_shot_small);
			}

		} else {
			iv.setImageResource(R.drawable.bg_shot_small);
		}

		return iv;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.addActivity(this);
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication application = (KuaiWanApplication) this
				.getApplicationContext();
		application.removeActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gcAllAnimation();
	}

	/**
	 * On any message, requests landscape if portrait is the currently requested orientation.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	};
	
	/**
	 * Unwraps the bitmap from a BitmapDrawable and returns null for a null drawable. A bitmap
	 * wider than tall, such as 1280x720, makes the activity request landscape when portrait was
	 * requested. The bitmap is returned unscaled either way.
	 */
	private Bitmap adjustDrawable(Drawable drawable)
	{
		BitmapDrawable bd = (BitmapDrawable) drawable;
		Bitmap bitmapOrg = bd == null ? null : bd.getBitmap();
		if (null != bd)
		{
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();

			// 用于分析横竖屏图片的不协调
			LogUtil.d(TAG, "adjustDrawable", "bitmapOrg.getWidth() = " + bitmapOrg.getWidth());
			LogUtil.d(TAG, "adjustDrawable", "bitmapOrg.getHeight() = " + bitmapOrg.getHeight());
			if (width > height)
			{
				// 图片是横屏而屏幕是竖屏时，将屏幕切换为横屏
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				return bitmapOrg;
			}
		}
		return bitmapOrg;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.e("aa", keyCode + "");
		// Back finishes the activity directly and reports the key as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			LogUtil.e("aa", "back");
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A ConcurrentHashMap, because loadImage's worker thread inserts while onDestroy iterates on
	 * the main thread; a second task for the same URL replaces the first entry.
	 */
	public Map<String, PlayGifTask> gifPlayTaskList = new ConcurrentHashMap<String, ShotImgShowActivity.PlayGifTask>();

	/**
	 * Plays decoded GIF frames on one ImageView by posting itself to the view's queue, so every
	 * frame is set on the UI thread.
	 */
	private class PlayGifTask implements Runnable {
		GifFrame[] frames;
		int frameIndex = 0;
		ImageView iv;

		public PlayGifTask(ImageView iv, GifHelper.GifFrame[] frames) {
			super();
			this.iv = iv;
			this.frames = frames;
		}

		@Override
		public void run() {
			try {
				if (frames != null) {
					// A recycled frame is not drawn, but its delay still applies. frameIndex wraps
					// by modulo: with 3 frames, index 2 is shown, becomes 3, then wraps to 0.
					if (!frames[frameIndex].image.isRecycled())
						iv.setImageBitmap(frames[frameIndex].image);
					iv.postDelayed(this, frames[frameIndex++].delay);
					frameIndex %= frames.length;
				}
			} catch (OutOfMemoryError e) {
				LogUtil.e("aa", e.getMessage());
				e.getStackTrace();
			} catch (Exception e) {
				LogUtil.e("aa", e.getMessage());
				e.getStackTrace();
			}
		}

		public void start() {
			iv.post(this);
		}

		/**
		 * Callbacks are removed before iv is cleared, since the view cannot be reached afterwards.
		 * Frame bitmaps are recycled and frames set to null, so a run that is still queued does
		 * nothing.
		 */
		public void stop() {
			if (iv != null) {
				iv.removeCallbacks(this);
			}
			iv = null;
			if (frames != null) {
				for (GifFrame frame : frames) {
					if (frame.image != null
							&& !frame.image.isRecycled()) {
						frame.image.recycle();
						frame.image = null;
					}
				}
				frames = null;
			}

		}
	}

	/**
	 * Stops each registered task, which recycles its frame bitmaps; called from onDestroy.
	 */
	private void gcAllAnimation() {
		Iterator<Map.Entry<String, PlayGifTask>> it = gifPlayTaskList
				.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PlayGifTask> entry = it.next();
			if (entry.getValue() != null) {
				PlayGifTask task = entry.getValue();
				task.stop();
			}
		}
	}

	/**
	 * Opens the GIF file on the calling thread, then decodes it with CommonUtil.getGif on a new
	 * thread. It then starts playback and registers the task under its URL for gcAllAnimation.
	 */
	private void loadImage(final String url, final ImageView iv,
			final String path) {
		try {
			if (path != null && !path.equals("") && new File(path).exists()) {
				// ViewPager.LayoutParams defaults to match_parent in both directions, so the page
				// fills the pager before any frame is shown.
				iv.setLayoutParams(new ViewPager.LayoutParams());
				InputStream inputStream = null;
				try {
					File file = new File(path);
					inputStream = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				final InputStream streamCopy = inputStream;
				new Thread() {
					public void run() {
						try {
							GifFrame[] frames = CommonUtil.getGif(streamCopy);
							mGifTask = new PlayGifTask(iv, frames);
							mGifTask.start();
							gifPlayTaskList.put(url, mGifTask);
						} catch (OutOfMemoryError e) {
							LogUtil.e("aa", e.getMessage());
							e.getStackTrace();
						}
					}
				}.start();
			}
		} catch (Exception e) {
			LogUtil.e("aa", e.getMessage());
			e.getStackTrace();
		}
	}
}
