/*
 * Shows a row of dot images, such as a page indicator, with one dot marked as selected. setSize
 * must be called before setSelectedPos, because it creates the array that setSelectedPos walks.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;

public class NavigationCirclesView extends LinearLayout{
	
	private Context mContext;
	private ImageView[] mImageViews;
	
	public NavigationCirclesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
	}
	
	/**
	 * Removes any previous dots first. Every dot shares one LayoutParams with a 4 pixel left
	 * margin.
	 */
	public void setSize(int size)
	{
		removeAllViews();
		
		mImageViews=new ImageView[size];
		LayoutParams params=new LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		params.leftMargin=4;
		for (int i = 0; i < size; i++) 
		{
			ImageView img=new ImageView(mContext);
			img.setLayoutParams(params);
			img.setImageResource(R.drawable.recommend_circle_icon_normal);
			mImageViews[i] = img;
			addView(img);
		}
	}
	
	/**
	 * An index at or past the end does nothing. For example, with size 3 and index 1 every dot is
	 * reset to normal, then the second one is selected. A negative index throws.
	 */
	public void setSelectedPos(int index)
	{
		if (index >= mImageViews.length) 
		{
		} 
		else 
		{
			for (int i = 0; i < mImageViews.length; i++) 
			{        
				mImageViews[i].setImageResource(R.drawable.recommend_circle_icon_normal);  
			}
			mImageViews[index].setImageResource(R.drawable.recommend_circle_icon_selected); 
		}
	}
}
