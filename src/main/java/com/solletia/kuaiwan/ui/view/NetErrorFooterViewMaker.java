/*
 * Builds a network-error view with retry and network-settings buttons, without attaching it
 * anywhere; callers take it from getView. The constructor inflates the layout and then hooks both
 * buttons to this object's click handler. Retry goes to an optional OnRetryListener; settings
 * opens the wireless settings screen, or general settings if that start throws.
 */
package com.solletia.kuaiwan.ui.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solletia.kuaiwan.R;

public class NetErrorFooterViewMaker implements android.view.View.OnClickListener
{
	private OnRetryListener listener = null;
	private Context context = null;
	private View view = null;
	private Button btn_setting = null;
	private Button btn_retry = null;
	
	public NetErrorFooterViewMaker(Context context) 
	{
		this.context = context;
		initView();
		setListener();
	}
	
	
	/**
	 * @return the view
	 */
	public View getView() 
	{
		return view;
	}
	
	/** 
	 * VIEW  初始化 
	 */
	public void initView()
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; the caller decides where the returned view goes.
		view = inflater.inflate(R.layout.listitem_net_error, null);
		btn_setting = (Button)view.findViewById(R.id.btn_nework_setting);
		btn_retry = (Button)view.findViewById(R.id.btn_retry);
	}
	
	private void setListener()
	{
		btn_setting.setOnClickListener(this);
		btn_retry.setOnClickListener(this);
	}
	
	/**
	 * Despite its name, this setter takes the OnRetryListener that the retry button calls.
	 */
	public void setOnRefreshListener(OnRetryListener l)
	{
		this.listener = l;
	}
	
	/** 
	 * 启动网络设置
	 */
	private void startNetworkSetting()
	{
		// An explicit component for the wireless screen is tried first; any exception from
		// startActivity falls back to the general settings action.
		try
		{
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
		case R.id.btn_retry:
			// With no listener registered, retry does nothing.
			if(listener != null)
			{
				listener.onRetry();
			}
			break;
			
		case R.id.btn_nework_setting:
			startNetworkSetting();
			break;
		}
	}
	
	public interface OnRetryListener
	{
		public void onRetry();
	}

}
