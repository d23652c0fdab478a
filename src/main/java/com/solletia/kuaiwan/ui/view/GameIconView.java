/*
 * Shows a game icon image over a background frame image, inflated from game_icon and added as this
 * LinearLayout's only child. Callers set an icon or the default placeholder and choose a white or
 * blue frame.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;

/**
 * 游戏图标View
 */
public class GameIconView extends LinearLayout {
    private Context mContext;
    private ImageView mIconImageView;
    private ImageView mBgImageView;

    public GameIconView(Context context, AttributeSet attrs) {
        super(context ,attrs);
        mContext = context;
        initView();
    }

    public GameIconView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    private void initView() {
        // Inflated with a null root, so the layout's root params are dropped and addView gives it
        // default ones.
        View view = LayoutInflater.from(mContext).inflate(R.layout.game_icon, null);
        mIconImageView = (ImageView) view.findViewById(R.id.game_icon);
        mBgImageView =  (ImageView) view.findViewById(R.id.game_icon_bg);
        addView(view);
    }

    public void setWhiteBg() {
        mBgImageView.setVisibility(View.VISIBLE);
        mBgImageView.setBackgroundResource(R.drawable.game_icon_white);
    }
    
    public void setBlueBg() {
        mBgImageView.setVisibility(View.VISIBLE);
        mBgImageView.setBackgroundResource(R.drawable.game_icon_blue);
    }

    public void setIcon(final Drawable drawable) {
    	mIconImageView.setImageDrawable(drawable);
        // Setting an icon re-shows the frame that setDefault hid, keeping whichever white or blue
        // image was set last.
        mBgImageView.setVisibility(View.VISIBLE);
    }
    
    public void setDefault() {
    	mIconImageView.setImageResource(R.drawable.bg_game_icon);
        // INVISIBLE hides the frame but keeps its space, so the view's size does not change.
        mBgImageView.setVisibility(View.INVISIBLE);
    }
}
