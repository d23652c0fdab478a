/*
 * Gallery adapter for screenshot URLs. It stores a list of URL strings, where the empty string
 * marks a placeholder that shows the default shot background. getView reuses an ImageView whose
 * tag is the view itself. For a non-empty URL it asks ImageLoader for the image, and any drawable
 * it gets, either at once or in the later callback, is rescaled by adjustDrawable. The view then
 * switches to WRAP_CONTENT so the gallery cell fits the scaled bitmap. getItem and getView index
 * by position modulo the list size.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;

public class DetailShotImageAdapter extends BaseAdapter {

	private static final String TAG = "DetailShotImageAdapter";

	private ArrayList<String> imgs = null;

	private int DEVICE_WIDTH;
	
	private Context context;
	
	/**
	 * Fills the list with empty-string placeholders, which getView draws as the default
	 * background.
	 */
	public DetailShotImageAdapter(Context context, int size) {
		this.imgs = new ArrayList<String>();
		if (size>0) {
			for(int i=0;i<size;i++){
				imgs.add(i,"");
			}
			this.context = context;
			this.getScreenWidth();
		}
	}
	
	public DetailShotImageAdapter(Context context, ArrayList<String> imgs) {
		this.imgs = imgs;
		this.context = context;
		this.getScreenWidth();
	}

	/**
	 * Refills the existing list in place, so a list passed to the second constructor is cleared
	 * and refilled as well.
	 */
	public void setData(ArrayList<String> data) {
		imgs.clear();
		for (String o : data) {
			imgs.add(o);
		}
		notifyDataSetChanged();
	}

	private void getScreenWidth(){
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DEVICE_WIDTH = display.getWidth();
	}
	
	@Override
	public int getCount() {
		return imgs.size();
	}

	@Override
	public Object getItem(int position) {
		// With an empty list, position % 0 throws ArithmeticException; getView checks for size 0
		// before taking the modulo.
		return imgs.get(position % imgs.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ImageView view;
		if (convertView == null) {
			convertView = new ImageView(context);
			convertView.setLayoutParams(new Gallery.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT));
			((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view = (ImageView) convertView;
			// The tag is the ImageView itself, so the else branch recovers the same object as a
			// typed reference.
			convertView.setTag(view);
		} else {
			view = (ImageView) convertView.getTag();
		}

		// Reapplied on recycled views in case a previous use left another scale type.
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		if (imgs.size() == 0) {
			return convertView;
		}

		if (imgs.size() <= position % imgs.size()) {
			return convertView;
		}

		if (!imgs.get(position % imgs.size()).equals("")) {
			LogUtil.i("Shot************", "url="+imgs.get(position % imgs.size()));
			final ImageView _view = view;
			// The callback captures _view, so it draws into whichever item the view is showing
			// when the load completes.
			Drawable drawable = ImageLoader.getInstance().loadImage(1, imgs.get(position % imgs.size()), new ImageLoader.ImageLoaderCallbackListener() {
				@Override
				public void loadImageCompleted(String imageUrl,Drawable drawable) {
					/*** 加载图片完成 或网络下载图片完成之后回调 **/
					Bitmap tmp=adjustDrawable(drawable);
					_view.setLayoutParams(new Gallery.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
					_view.setImageBitmap(tmp);
				}
			});
			if(drawable!=null){
				Bitmap tmp=adjustDrawable(drawable);
				view.setLayoutParams(new Gallery.LayoutParams(
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				view.setImageBitmap(tmp);
			}else{
				view.setImageResource(R.drawable.bg_shot_small);
			}
		} else {
			view.setImageResource(R.drawable.bg_shot_small);
		}

		return convertView;
	}

	/**
	 * The drawable must be a BitmapDrawable, or the cast throws. Portrait bitmaps shrink to width
	 * / 2.5, and landscape or square ones lose 100 pixels of width. Height is scaled by the same
	 * factor to keep the aspect ratio. Example: 480x800 gives a width of 192 and a height of 800 /
	 * (480 / 192) = 320, a 0.4 scale. 800x480 gives 700 by 420, a 0.875 scale.
	 */
	private Bitmap adjustDrawable(Drawable drawable){
		BitmapDrawable bd = (BitmapDrawable) drawable;
		Bitmap bitmapOrg = bd.getBitmap();
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		LogUtil.i(TAG, "", "");
		int new_width = 0;
		if (width < height) {
			new_width = (int) (width / 2.5);

		} else {
			new_width = width - 100;
		}

		// Equivalent to height * new_width / width computed in doubles, then truncated toward
		// zero.
		int new_height = (int) (height * 1.0 / (width / (1.0 * new_width)));
		float scaleWidth = ((float) new_width) / width;
		float scaleHeight = ((float) new_height) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// Creates a new scaled bitmap from the full source rectangle. Passing true enables
		// filtering for smoother downscaling.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
				width, height, matrix, true);
		
		return resizedBitmap;
	}
}
