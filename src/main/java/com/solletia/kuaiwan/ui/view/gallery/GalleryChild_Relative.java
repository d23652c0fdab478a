/*
 * Builds an item for a horizontal gallery from an inflated layout that holds a selection-frame
 * image, a padded container and a marquee label. Caller content goes into the container, and the
 * label is shown or hidden depending on its text. The inflated layout becomes a child of this view
 * only in setContentView.
 */
package com.solletia.kuaiwan.ui.view.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.ui.view.MarqueeTextView;

public class GalleryChild_Relative extends LinearLayout {
	private LayoutInflater m_inflater;
	private LinearLayout m_gallerychild;
	
	private LinearLayout m_container;
	private MarqueeTextView m_label;
	private ImageView m_selectframe;
	
	// relative横向滑动列表子项构造函数
	public GalleryChild_Relative(Context context) {
		
		super(context);
		m_inflater = (LayoutInflater)context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_gallerychild = (LinearLayout)m_inflater.
				inflate(R.layout.gallerychild_relative, null);
		m_selectframe = (ImageView)m_gallerychild.
				findViewById(R.id.selectedframe);
		m_container = (LinearLayout)m_gallerychild.findViewById(R.id.container);
		// Adds 8 pixels of padding on every side, between the container and the content placed in
		// it.
		m_container.setPadding(8, 8, 8, 8);
		m_label = (MarqueeTextView)m_gallerychild.findViewById(R.id.label);
		
		this.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The content fills the container. Call this only once, because each call adds the same
	 * inflated layout to this view again, and a view that already has a parent cannot be added a
	 * second time.
	 */
	public void setContentView(View contentview) {
		m_container.addView(contentview, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		addView(m_gallerychild, new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	
		
		
	}
	
	// 不改变选中状态
	@Override
	public void setSelected(boolean isSelected) {
	}
	
	public void setLabel(String strLabel) {
		// Null or empty text sets the label to GONE, so it takes no space; otherwise the label is
		// shown with the text.
		if (strLabel == null || strLabel.length() == 0) {
			m_label.setVisibility(GalleryChild_Relative.GONE);
		}
		
		else {
			m_label.setVisibility(GalleryChild_Relative.VISIBLE);
			m_label.setText(strLabel);
			
		}
		
	}
	
	public void setLabel(String strLabel, int color) {
		setLabel(strLabel);
		// The color is set even when the label was hidden for empty text, so it applies if text is
		// set later.
		m_label.setTextColor(color);
		
	}
	
	
}
