/*
 * Inline network-error panel with a retry button and a network-settings button. The constructor
 * inflates the layout into this LinearLayout and then hooks both buttons to this view's click
 * handler. Retry goes to an optional OnRefreshListener; settings opens the system wireless
 * settings screen, or the general settings screen if that fails.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;

public class NetErrorCenterView extends LinearLayout implements android.view.View.OnClickListener
{

	private Context context = null;
	private View view = null;
	private Button mRetryButton;
	private Button mSettingButton;
	private OnRefreshListener listener = null;
	
	public NetErrorCenterView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		initView();
		setListener();
	}



	/** 
	 * VIEW  初始化 
	 */
	public void initView()
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added as this layout's only child.
		view = inflater.inflate(R.layout.net_error2, null);
		mRetryButton = (Button)view.findViewById(R.id.net_error_retry);
		mSettingButton = (Button)view.findViewById(R.id.net_error_setting);
		addView(view);
	}
	
	
	private void setListener()
	{
		mRetryButton.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);
	}
	
	public void setOnRefreshListener(OnRefreshListener l)
	{
		this.listener = l;
	}
	
	/** 
	 * 启动网络设置
	 */
	private void startNetworkSetting()
	{
		// Targets the settings app's wireless screen by explicit component. If startActivity
		// throws, for instance because that component is absent, the catch opens the general
		// settings screen.
		try
		{
	        // The "/" action is replaced by setAction below; only the component and final action
	        // matter.
	        Intent intent = new Intent("/");  
	        ComponentName comp = new ComponentName("com.android.settings",  
	                "com.android.settings.WirelessSettings");  
	        intent.setComponent(comp);  
	        intent.setAction("android.settings.WIRELESS_SETTINGS");  
	        context.startActivity(intent);   
		}
		catch (Exception e)
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS); 
			context.startActivity(intent);   
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
		case R.id.net_error_retry:
			// With no listener registered, retry does nothing.
			if(listener != null)
			{
				listener.onRefresh();
			}
			break;

		case R.id.net_error_setting:
			startNetworkSetting();
			break;
		}
	}
	
	
	public interface OnRefreshListener
	{
		public void onRefresh();
	}

}
