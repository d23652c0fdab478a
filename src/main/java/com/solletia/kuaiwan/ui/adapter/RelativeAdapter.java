/*
 * Feeds a gallery of related games in which each item is a GalleryChild_Relative holding a
 * GameIconView and the game's name. The list is either supplied by the caller or prefilled with
 * empty Asset placeholders, and setData replaces its contents in place and then refreshes. Icons
 * load through ImageLoader; the default image is shown until the callback sets the drawable and
 * triggers another refresh.
 */
package com.solletia.kuaiwan.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.data.Asset;
import com.solletia.kuaiwan.ui.view.GameIconView;
import com.solletia.kuaiwan.ui.view.gallery.GalleryChild_Relative;

import java.util.ArrayList;

public class RelativeAdapter extends BaseAdapter {
    private ArrayList<Asset> games = null;
    private Context context;

    /**
     * Keeps the given list by reference, so setData later clears and refills that same list
     * object.
     */
    public RelativeAdapter(Context context, ArrayList<Asset> games) {
        this.games = games;
        this.context = context;
    }

    /**
     * Fills num placeholder Assets.
     */
    public RelativeAdapter(Context context, int num) {
        // Delegates with a new list, so placeholders never touch a caller's list; a num of zero or
        // less leaves it empty.
        this(context, new ArrayList<Asset>());
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                games.add(i, new Asset());
            }
        }// end if
    }

    public void setData(ArrayList<Asset> tmps) {
        games.clear();

        for (Asset tmp : tmps) {
            games.add(tmp);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (games.size() <= 0)
            return 0;
        return games.size();
    }

    @Override
    public Object getItem(int position) {
        // Wraps position by the list size; e.g. position 7 with 5 games returns the game at index
        // 2.
        return games.get(position % games.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Asset tmp = games.get(position % games.size());
        GalleryChild_Relative child;
        // Content is bound only when a new child is built; a passed-in convertView is returned as
        // it is.
        if (convertView == null) {
            child = new GalleryChild_Relative(context);
            final GameIconView imageView = new GameIconView(context);

            imageView.setTag(tmp.iconUrl);

            ImageLoader imageLoader = ImageLoader.getInstance();
            Drawable drawable = imageLoader.loadImage(
                    0, tmp.iconUrl,
                    new ImageLoader.ImageLoaderCallbackListener() {
                        @Override
                        public void loadImageCompleted(String iconUrl,
                                                       Drawable drawable) {
                            if (imageView != null) {
                                imageView.setIcon(drawable);
                                imageView.setWhiteBg();
                                // Refreshes the adapter after each loaded icon so the gallery
                                // redraws.
                                notifyDataSetChanged();
                            }


                        }
                    });
            if (drawable == null) {
                imageView.setDefault();
            } else {
                imageView.setIcon(drawable);
                imageView.setWhiteBg();
            }

            child.setContentView(imageView);
            child.setLabel(tmp.appName);
            child.setId(position);

            convertView = child;
        }

        return convertView;
    }
}
