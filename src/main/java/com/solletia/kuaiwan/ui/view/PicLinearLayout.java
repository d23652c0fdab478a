/*
 * Shows a row of image views for a list of image URLs, each sized to a fixed height with its width
 * following the picture's aspect ratio. setData rebuilds the row with placeholder views tagged by
 * list index, then loadImages fetches each URL through ImageLoader after a short delay. URLs
 * ending in "gif" resolve to a local file path whose frames are decoded on a background thread and
 * cycled by PlayGifTask; other URLs resolve to a Drawable. Late loader callbacks find their view
 * again through the index tag, and stopAnimation halts the GIF task held in mGifTask.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.utils.CommonUtil;
import com.solletia.kuaiwan.utils.GifHelper;
import com.solletia.kuaiwan.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PicLinearLayout extends LinearLayout {

	private LinearLayout mLayout;
	private ArrayList<String> mUrlList = null;
	private Context mContext;
	/**
	 * Target height in pixels for every image view; the constructor replaces this default from the
	 * pic_image_height dimension.
	 */
	private int height = 600;
	private int width = 200;
	private ImageView[] mImageViews;
	private Drawable mDefaultDrawable;
	private OnClickListener mOnClickListener;
	/**
	 * Holds only the most recently started GIF task, because each GIF load overwrites it, so
	 * stopAnimation reaches that one task alone.
	 */
	private PlayGifTask mGifTask;

	public PicLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		height = (int) (mContext.getResources().getDimension(
				R.dimen.pic_image_height));
		// When Config.DEVICE_HEIGHT is exactly 1920 the dimension value is ignored and the height
		// is forced to 600.
		if (Config.DEVICE_HEIGHT == 1920)
			height = 600;
		mDefaultDrawable = mContext.getResources().getDrawable(
				R.drawable.game_detail_default_icon);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.pic_linear_layout, null);
		addView(view);
		mLayout = (LinearLayout) view.findViewById(R.id.pic_layout);

	}

	public void setOnPicItemClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	/**
	 * Must be called after any setOnPicItemClickListener call, since the listener is copied onto
	 * each view here and not updated later.
	 */
	public void setData(ArrayList<String> imgs) {
		mLayout.removeAllViews();
		mUrlList = imgs;
		LayoutParams layoutParams = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// An empty list gets six placeholder views and returns before loadImages is scheduled, so
		// no loading happens for them.
		if (imgs.size() == 0) {
			mImageViews = new ImageView[6];
			for (int i = 0; i < 6; i++) {
				ImageView imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setOnClickListener(mOnClickListener);
				setDrawable(imageView, mDefaultDrawable);
				imageView.setTag(Integer.valueOf(i));
				mImageViews[i] = imageView;
				mLayout.addView(imageView);
			}
			return;
		}

		mImageViews = new ImageView[mUrlList.size()];
		for (int i = 0; i < mUrlList.size(); i++) {
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(mOnClickListener);
			// The Integer tag is the position in mUrlList; the loader callbacks rely on it to find
			// this view with findViewWithTag.
			imageView.setTag(Integer.valueOf(i));
			setDrawable(imageView, mDefaultDrawable);
			mImageViews[i] = imageView;
			mLayout.addView(imageView);
		}
		// Loading starts 200 ms later on a Handler bound to the calling thread's looper, after the
		// placeholders have been added.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				loadImages();
			}

		}, 200);

	}

	private void loadImages() {
		for (int i = 0; i < mImageViews.length; i++) {
			final ImageView imageView = mImageViews[i];
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The suffix is the text after the last dot, e.g. "a/b/shot.GIF" gives "GIF", which
			// lowercases to "gif"; a URL with no dot yields the whole URL as its suffix.
			String[] arr = mUrlList.get(i).split("\\.");
			String suffix = "";
			if (arr.length > 0) {
				suffix = arr[arr.length - 1];

			}
			if (suffix.toLowerCase().equals("gif")) {
				String path = imageLoader.loadImageGif(mUrlList.get(i),
						new ImageLoader.ImageLoaderCallbackListener() {
							@Override
							public void loadImageCompleted(String imageUrl,
									String path) {
								// indexOf returns the first matching position, so with duplicate
								// URLs only the first of those views is updated; a URL no longer
								// in the list gives -1, no view matches and the update is skipped.
								ImageView imageView = (ImageView) mLayout
										.findViewWithTag(mUrlList
												.indexOf(imageUrl));
								if (imageView != null) {
									setDrawable(imageView, path);
								}
							}

						});
				// A null or empty path makes the String overload return at once, leaving the
				// placeholder until the callback delivers a path.
				setDrawable(imageView, path);
			} else {
				Drawable drawable = imageLoader.loadImage(0, mUrlList.get(i),
						new ImageLoader.ImageLoaderCallbackListener() {
							@Override
							public void loadImageCompleted(String imageUrl,
									Drawable drawable) {
								ImageView imageView = (ImageView) mLayout
										.findViewWithTag(mUrlList
												.indexOf(imageUrl));
								if (imageView != null) {
									setDrawable(imageView, drawable);
								}
							}

						});
				// A null drawable is ignored by setDrawable, so the view keeps its placeholder
				// until the callback runs.
				setDrawable(imageView, drawable);
			}

		}
	}

	/**
	 * Stops frame posting and recycles the frame bitmaps of the current GIF task; does nothing if
	 * no GIF has been played.
	 */
	public void stopAnimation() {
		if (mGifTask != null)
			mGifTask.stop();
	}

	/**
	 * 设置图片
	 */
	private void setDrawable(ImageView imageView, Drawable drawable) {
		// Width scales with the drawable's height ratio, e.g. height 600 and an intrinsic 1280x720
		// image give 600/720 = 0.833 and a width of 1066; every view also gets a 15 px left
		// margin.
		if (drawable != null) {
			int h = drawable.getIntrinsicHeight();
			float scaleHeight = ((float) height / h);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.width = (int) (drawable.getIntrinsicWidth() * scaleHeight);
			params.height = height;
			params.leftMargin = 15;
			imageView.setLayoutParams(params);
			imageView.setImageDrawable(drawable);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Decodes the file once only to size the view, then reopens it and decodes all GIF frames on a
	 * new thread before starting playback in a PlayGifTask.
	 */
	private void setDrawable(final ImageView imageView, String path) {
		if (path == null || path.equals(""))
			return;
		File file;
		file = new File(path);
		if (file == null || !file.exists())
			return;
		InputStream is = null;
		LogUtil.e("aa", path + "");
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// This bitmap only provides the dimensions for the layout params; it is never set on the
		// view, which gets its first image from PlayGifTask.
		Bitmap b = BitmapFactory.decodeStream(is);
		BitmapDrawable bd = new BitmapDrawable(b);
		int h = bd.getIntrinsicHeight();
		float scaleHeight = ((float) height / h);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.width = (int) (bd.getIntrinsicWidth() * scaleHeight);
		params.height = height;
		params.leftMargin = 15;
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File gifFile = new File(path);

		InputStream gifStream = null;
		LogUtil.e("aa", path + "");
		try {
			gifStream = new FileInputStream(gifFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		final InputStream frameStream = gifStream;
		// Frame decoding runs off the UI thread; start() then posts the task to the view, so frame
		// changes happen on the UI thread.
		new Thread() {
			@Override
			public void run() {
				GifHelper.GifFrame[] frames = CommonUtil.getGif(frameStream);
				mGifTask = new PlayGifTask(imageView, frames);
				mGifTask.start();
			}
		}.start();

	}

	/**
	 * Shows one frame at a time on the image view and re-posts itself after that frame's delay,
	 * looping until stop is called.
	 */
	private static class PlayGifTask implements Runnable {

		int i = 0;
		GifHelper.GifFrame[] frames;
		ImageView iv;

		public PlayGifTask(ImageView iv, GifHelper.GifFrame[] frames) {
			this.iv = iv;
			this.frames = frames;
		}

		@Override
		public void run() {
			if (frames != null) {
				if (frames[i].image != null && !frames[i].image.isRecycled()) {
					this.iv.setImageBitmap(frames[i].image);
				}

				// The index advances after the delay is read and wraps, e.g. with 3 frames i goes
				// 2 to 3, then 3 % 3 = 0.
				this.iv.postDelayed(this, frames[i++].delay);
				i = i % frames.length;
			}
		}

		public void start() {
			iv.post(this);
		}

		/**
		 * Removes the pending post first so run cannot fire again, then clears the view and
		 * recycles every live frame bitmap.
		 */
		public void stop() {
			if (iv != null)
				this.iv.removeCallbacks(this);
			if (iv != null)
				this.iv.setImageBitmap(null);
			iv = null;
			if (frames != null) {
				for (GifHelper.GifFrame frame : frames) {
					if (frame.image != null && !frame.image.isRecycled()) {
						frame.image.recycle();
						frame.image = null;
					}
				}
				frames = null;
			}
		}
	}

}
