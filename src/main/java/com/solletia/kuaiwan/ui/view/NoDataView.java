/*
 * Placeholder panel shown when there is no data: an inflated layout with a message and an icon.
 * Callers set the text from a string resource and pick one of two icons.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;

public class NoDataView extends LinearLayout{

	private Context mContext;
	private TextView mMsgTextView;
	private ImageView mIconImageView;
	
	/**
	 * Values for setIconType; only ICON_TYPE_HANDS is checked explicitly.
	 */
	public static final int ICON_TYPE_HANDS = 0;
	public static final int ICON_TYPE_SMILE = 1;
	
	public NoDataView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		initView();
	}
	
	private void initView()
	{
		View view=LayoutInflater.from(mContext).inflate(R.layout.no_data_found, null);
		addView(view);
		mMsgTextView=(TextView)view.findViewById(R.id.msg);
		mIconImageView=(ImageView) view.findViewById(R.id.icon);
	}
	
	/**
	 * Takes a string resource id, not literal text.
	 */
	public void setMsg(int rid)
	{
		mMsgTextView.setText(rid);
	}
	
	/**
	 * Any type other than ICON_TYPE_HANDS, including unknown values, gets the comment icon. The
	 * drawable is set as the background, not the image source.
	 */
	public void setIconType(int type)
	{
		if (type==ICON_TYPE_HANDS) 
		{
			mIconImageView.setBackgroundResource(R.drawable.icon_no_guide);
		}
		else 
		{
			mIconImageView.setBackgroundResource(R.drawable.icon_no_comment);
		}
	}
}
