/*
 * List adapter for album rows. Each row shows a banner image scaled to the screen width minus a
 * 20dp margin at a 456:147 ratio, plus the album name, a trimmed date and a game count. Rows are
 * recycled through a ViewHolder stored as the row's tag. The integer-size constructor fills empty
 * Album placeholders so the list can show rows before setData replaces the contents in place.
 * Banner images come from ImageLoader, which either returns a cached drawable at once or calls
 * back later. The URL tag on the image view lets a late callback detect a recycled row.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.data.Album;
import com.solletia.kuaiwan.ui.view.AlbumltemSizeTextView;
import com.solletia.kuaiwan.utils.TranslateUtil;

import java.util.ArrayList;

/**
 * 专辑列表的
 * 
 */

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Album> tops = null;
	/**
	 * Filled once at construction; only index 0, used as the width, is read. The value is not
	 * refreshed if the screen rotates.
	 */
	int[] screenSize;
	int padd = 0;

	/**
	 * Fills the list with size empty Album placeholders. As for the list constructor, the
	 * context must be an Activity.
	 */
	public AlbumAdapter(Context context, int size) {
		// A size of zero or less leaves the list empty.
		this(context, new ArrayList<Album>());
		if (size>0) {
			for(int i=0;i<size;i++){
				tops.add(i,new Album());
			}
		}
	}
	
	public AlbumAdapter(Context context, ArrayList<Album> games) {
		this.tops = games;
		this.context = context;
		screenSize = TranslateUtil.getScreenSize((Activity) context);
		padd = TranslateUtil.dip2px(context, 20.0F);
	}

	/**
	 * Copies into the existing list rather than swapping the reference. A list handed to the
	 * constructor is therefore cleared and refilled too.
	 */
	public void setData(ArrayList<Album> data) {
		tops.clear();
		for (Album o : data) {
			tops.add(o);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tops.size();
	}

	@Override
	public Object getItem(int position) {
		return tops.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.album_item, null);

			holder.iv_special = (ImageView) convertView
					.findViewById(R.id.iv_special);
			holder.tv_specialname = (TextView) convertView
					.findViewById(R.id.tv_specialname);
			holder.tv_specialdate = (TextView) convertView
					.findViewById(R.id.tv_specialdate);
			holder.tv_paddbutton = (TextView) convertView
					.findViewById(R.id.tv_paddbutton);
			holder.tv_size = (AlbumltemSizeTextView) convertView
					.findViewById(R.id.tv_size);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Album tmp = tops.get(position);
		// Visibility is set in both branches because a recycled row keeps whatever state its
		// previous position left. Only the final row shows the padding view.
		if(tops.size()-1==position) {
			holder.tv_paddbutton.setVisibility(View.VISIBLE);
		}else {
			holder.tv_paddbutton.setVisibility(View.GONE);
		}
		
		holder.tv_specialname.setText(tmp.name);
		String date = "";
		if(tmp.create_time!=null) {
			// Keeps only the first ten characters of the timestamp. For example, a 19-character
			// "date time" value is cut to its date part, while shorter values are shown whole.
			if(tmp.create_time.length()>10) {
				date = tmp.create_time.substring(0, 10);
			}else {
				date = tmp.create_time;
			}
		}
		holder.tv_specialdate.setText(date);
		holder.tv_size.setText(tmp.game_count + "款");

		// Example: width 1080 and padd 60 (20dp at 3x density) give 1020 * 147 / 456 = 328 by
		// integer division. The banner is 1020 by 328 pixels.
		int h = (screenSize[0] - padd) * 147 / 456;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenSize[0] - padd, h);
		holder.iv_special.setLayoutParams(lp);
		// The URL tag lets the load callback check that this view still shows the same album. When
		// the row is recycled for another album, the tag changes and findViewWithTag returns null.
		holder.iv_special.setTag(tmp.img);

		final View itemView = convertView;
		final ViewHolder itemHolder = holder;
		// A placeholder's null or an empty URL skips loading and shows the default picture.
		if (tmp.img != null && !tmp.img.equals("")) {
			Drawable drawable = ImageLoader.getInstance().loadImage(0,tmp.img, new ImageLoader.ImageLoaderCallbackListener() {
				@Override
				public void loadImageCompleted(String imageUrl,Drawable drawable) {
					/***
					 * 加载图片完成 或网络下载图片完成之后回调
					 * 获取view
					 */
					ImageView iv= (ImageView) itemView.findViewWithTag(tmp.img);
					if(iv!=null) {
						itemHolder.iv_special.setImageDrawable(drawable);
					}
				}
			});
			// A null result means the image is not cached yet. The default picture stays until the
			// callback replaces it.
			if (drawable != null) {
				holder.iv_special.setImageDrawable(drawable);
			} else {
				holder.iv_special.setImageResource(R.drawable.special_default);
			}

		} else {
			holder.iv_special.setImageResource(R.drawable.special_default);
		}
		return convertView;
	}

	class ViewHolder {

		ImageView iv_special;
		TextView tv_specialname;
		TextView tv_specialdate;
		TextView tv_paddbutton;
		AlbumltemSizeTextView tv_size;
	}

}
