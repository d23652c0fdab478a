/*
 * Shows a ranking list with one row per Rank, holding its title and icon, inflated from
 * listitem_top and reused through a ViewHolder stored as the row's tag. The list is either
 * supplied by the caller or prefilled with empty Rank placeholders, and setData refills it in
 * place and refreshes. Icons come from ImageLoader, falling back to bg_game_icon when the url is
 * empty or the image is not yet available.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.data.Rank;

import java.util.ArrayList;

public class TopAdapter extends BaseAdapter {
	private ArrayList<Rank> tops = null;
	private Context context;

	/**
	 * Keeps the given list by reference, so setData clears and refills that same object.
	 */
	public TopAdapter(Context context, ArrayList<Rank> games) {
		this.tops = games;
		this.context = context;
	}

	/**
	 * Fills num placeholder Ranks.
	 */
	public TopAdapter(Context context, int num) {
		// Starts from a new list; a num of zero or less leaves it empty.
		this(context, new ArrayList<Rank>());
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				tops.add(i, new Rank());
			}
		}
	}

	public void setData(ArrayList<Rank> tmps) {
		tops.clear();

		for (Rank tmp : tmps) {
			tops.add(tmp);
		}
		this.notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listitem_top, null);
			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.toplist_item_layout);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.toplist_item_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.toplist_item_title);
			convertView.setTag(holder);
		} else {
			// Every row this adapter inflates gets a ViewHolder as its plain tag, so the cast
			// holds for its own recycled rows.
			holder = (ViewHolder) convertView.getTag();
		}

		final Rank tmp = tops.get(position);
		holder.title.setText(tmp.title);

		// Tagging the icon with its url lets the callback check whether this row still shows the
		// same rank.
		holder.icon.setTag(tmp.iconUrl);
		final View view = convertView;
		// An empty url skips loading and shows the fallback; iconUrl must not be null, since
		// equals is called on it.
		if (!tmp.iconUrl.equals("")) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			final ViewHolder loadHolder = holder;
			Drawable drawable = imageLoader.loadImage(
					0, tmp.iconUrl,
					new ImageLoader.ImageLoaderCallbackListener() {
						@Override
						public void loadImageCompleted(String iconUrl,
								Drawable drawable) {
							ImageView iv = (ImageView) view
									.findViewWithTag(tmp.iconUrl);
							// If the row has been rebound to another url, findViewWithTag returns
							// null and the late drawable is dropped.
							if (iv != null) {
								loadHolder.icon.setImageDrawable(drawable);
							}
						}
					});
			if (drawable == null) {
				holder.icon.setImageResource(R.drawable.bg_game_icon);
			} else {
				holder.icon.setImageDrawable(drawable);
			}
		} else {
			holder.icon.setImageResource(R.drawable.bg_game_icon);
		}
		return convertView;
	}

	class ViewHolder {
		LinearLayout layout;
		ImageView icon;
		TextView title;
	}
}
