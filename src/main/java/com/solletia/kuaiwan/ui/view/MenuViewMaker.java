/*
 * Builds a pop-up menu view with five rows (setting, feedback, help, about, quit) and acts on the
 * user's choice. The constructor inflates the layout, then registers this object as both touch and
 * click listener on every row, so initView must run before setListener. A touch swaps the row's
 * icon between its pressed and normal drawables. A click is routed by view id to an action that
 * opens another activity or, for quit, shows a confirm dialog. After any click the optional
 * CustomerClickListener is told. Quit casts the context to Activity, so the context passed in must
 * be an Activity for that path.
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.AboutActivity;
import com.solletia.kuaiwan.FeedbackActivity;
import com.solletia.kuaiwan.HelpActivity;
import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.KuaiWanSettingActivity;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.player.util.DownloadTaskManager;

import java.util.List;

public class MenuViewMaker implements android.view.View.OnTouchListener, android.view.View.OnClickListener
{

	private Context context;
	private LayoutInflater inflater = null;
	private View view = null;
	private CustomerClickListener listener = null;
	
	/**
	 * The five clickable rows; their ids pick the branch in both onBgChange and onResponse.
	 */
	LinearLayout layout_setting = null;
	LinearLayout layout_feedback = null;
	LinearLayout layout_help = null;
	LinearLayout layout_about = null;
	LinearLayout layout_quit = null;
	
	/**
	 * Icons inside the rows, swapped between pressed and normal drawables by onBgChange.
	 */
	ImageView iv_setting = null;
	ImageView iv_feedback = null;
	ImageView iv_help = null;
	ImageView iv_about = null;
	ImageView iv_quit = null;
	
	boolean isClick = false;
	
	public MenuViewMaker(Context context)
	{
		this.context = context;
		
		// Kept in a field because initView, called next, inflates through it.
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// Inflated with a null parent, so nothing is attached here; the host takes the root from
		// getView and places it itself.
		view = inflater.inflate(R.layout.menu_pop_window, null);
		layout_setting = (LinearLayout)view.findViewById(R.id.layout_setting);
		layout_feedback = (LinearLayout)view.findViewById(R.id.layout_feedback);
		layout_help = (LinearLayout)view.findViewById(R.id.layout_help);
		layout_about = (LinearLayout)view.findViewById(R.id.layout_about);
		layout_quit = (LinearLayout)view.findViewById(R.id.layout_quit);
		

		iv_setting = (ImageView)view.findViewById(R.id.iv_setting);
		iv_feedback = (ImageView)view.findViewById(R.id.iv_feedback);
		iv_help = (ImageView)view.findViewById(R.id.iv_help);
		iv_about = (ImageView)view.findViewById(R.id.iv_about);
		iv_quit = (ImageView)view.findViewById(R.id.iv_quit);
		
	}
	
	
	
	/**
	 * Each row gets this object twice: onTouch drives the icon feedback and onClick runs the menu
	 * action.
	 */
	private void setListener()
	{	
		layout_setting.setOnTouchListener(this);
		layout_feedback.setOnTouchListener(this);
		layout_help.setOnTouchListener(this);
		layout_about.setOnTouchListener(this);
		layout_quit.setOnTouchListener(this);
		
		layout_setting.setOnClickListener(this);
		layout_feedback.setOnClickListener(this);
		layout_help.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		layout_quit.setOnClickListener(this);
	}

	
	/**
	 * isDown true shows the pressed drawable and false restores the normal one; an id that matches
	 * no row is ignored.
	 */
	private void onBgChange(View v,boolean isDown)
	{
		int viewID = v.getId();
		switch (viewID)
		{
		case R.id.layout_setting:
			if(isDown)
			{
				iv_setting.setImageResource(R.drawable.ic_setting_pressed);
			}
			else
			{
				iv_setting.setImageResource(R.drawable.ic_setting_norm);
			}
			break;
			
		case R.id.layout_feedback:
			if(isDown)
			{
				iv_feedback.setImageResource(R.drawable.ic_feedback_pressed);
			}
			else
			{
				iv_feedback.setImageResource(R.drawable.ic_feedback_norm);
			}
			break;
			
		case R.id.layout_help:
			if(isDown)
			{
				iv_help.setImageResource(R.drawable.ic_help_pressed);
				
			}
			else
			{
				iv_help.setImageResource(R.drawable.ic_help_norm);
			}
			
			break;
			
		case R.id.layout_about:
			if(isDown)
			{
				iv_about.setImageResource(R.drawable.ic_about_pressed);
				
			}
			else
			{
				iv_about.setImageResource(R.drawable.ic_about_norm);
			}
			break;
			
		case R.id.layout_quit:
			if(isDown)
			{
				iv_quit.setImageResource(R.drawable.ic_quit_pressed);
			}
			else
			{
				iv_quit.setImageResource(R.drawable.ic_quit_norm);
			}
			break;
		}
	}
	

	/**
	 * The matching action runs first and the CustomerClickListener is called after it, for every
	 * click, even when the id matches no case.
	 */
	private void onResponse(View v)
	{
		int viewID = v.getId();
		switch (viewID)
		{
		case R.id.layout_setting:

			onSetting();
			break;
			
		case R.id.layout_feedback:
			onFeedback();
			break;
			
		case R.id.layout_help:
			onHelp();
			break;
			
		case R.id.layout_about:
			onAbout();
			break;
			
		case R.id.layout_quit:
			onQuit();
			break;
		}
		
		if(listener != null)
		{
			listener.onClick();
		}
	}
	
	
	/** 
	 * 响应菜单设置 
	 */
	private void onSetting()
	{
		Intent setting_intent = new Intent(this.context, KuaiWanSettingActivity.class);
		context.startActivity(setting_intent);
	}
	
	/** 
	 * 响应菜单反馈
	 */
	private void onFeedback()
	{
		Intent feekback_intent = new Intent(this.context, FeedbackActivity.class);
		context.startActivity(feekback_intent);
	}
	
	/** 
	 * 响应菜单帮助
	 */
	private void onHelp()
	{
		Intent helpIntent = new Intent(this.context, HelpActivity.class);
		helpIntent.putExtra("from_flag", "from_menu");
		context.startActivity(helpIntent);
	}
	
	/** 
	 * 响应关于菜单 
	 */
	private void onAbout()
	{
		Intent aboutIntent = new Intent(context, AboutActivity.class);
		context.startActivity(aboutIntent);
	}
	
	/**
	 * 响应退出菜单
	 */
	private void onQuit()
	{
		// The default prompt, used as is when no download manager is set up or nothing is
		// downloading.
		CharSequence tipInfo = context.getString(R.string.exit_tip);
		
		// The manager is only asked for its list once IS_INIT is set.
		if(DownloadTaskManager.IS_INIT)
		{
			DownloadTaskManager dtm = DownloadTaskManager.getInstance();
			List<DownloadApp> downloadApps = null;
			downloadApps = dtm.getDownloadingAppList();
			int downloadCnt = downloadApps.size();
			if (downloadCnt > 0)
			{
				// For example, with 2 active downloads the text is exit_tip_1, then " [2] ", then
				// exit_tip_2 and the default exit_tip. Html.fromHtml parses the font tag and
				// toString keeps only the plain text.
				tipInfo=Html.fromHtml(context.getString(R.string.exit_tip_1) + " <font size=\"10px\" color=\"#ff0000\"> [" + downloadCnt + "]</font> " +context.getString(R.string.exit_tip_2) + tipInfo).toString();

			}
		}
		SystemMsgDialog msgDialog = new SystemMsgDialog(context);
		msgDialog.setTitle(context.getString(R.string.tip));
		msgDialog.setContent(tipInfo);
		msgDialog.setPositiveButton(context.getString(R.string.ok), new SystemMsgDialog.OnDialogButtonClickListener(){

			@Override
			public void onClick(Dialog dialog, int whitch) {
				// Confirm closes the dialog, stops the download service if the application holds
				// one, then finishes the activity.
				dialog.dismiss();
				KuaiWanApplication app=(KuaiWanApplication)Config.currentContext.getApplicationContext();
				DownloadService downloadService=app.getDownloadService();
				if(downloadService!=null){
					LogUtil.e("exit p2p  1");
					downloadService.destroy();
				}
				LogUtil.e("exit p2p  2");
				((Activity) context).finish();
				
			}
		});
	    msgDialog.setNegativeButton(context.getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener(){

			@Override
			public void onClick(Dialog dialog, int whitch) {
				// Cancel only closes the dialog; nothing else changes.
				dialog.dismiss();
				
			}
		});
	    msgDialog.show();
		
	}
	
	/**
	 * Drops the context reference. Every menu action reads context, so call this only once the
	 * menu is no longer used.
	 */
	public void onDestroy()
	{
		this.context = null;
	}
	
	/**
	 * Optional; may be null, in which case clicks only run the menu action.
	 */
	public void setCustomerClickListener(CustomerClickListener listener)
	{
		this.listener = listener;
	}
	
	
	


	/**
	 * Returning false leaves the event unconsumed, so the row's click listener still fires. Only
	 * DOWN and UP change the icon; other actions such as move or cancel leave it as it is.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		int id = v.getId();
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				onBgChange(v,true);
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.i("%%%%%%%%%%%%","***********isClick=" + isClick);
				onBgChange(v,false);
				break;
		}
		
		return false;
	}




	@Override
	public void onClick(View v)
	{
		onResponse(v);
	}
	
	
	/**
	 * Callback run after every click handled by onResponse; it takes no arguments.
	 */
	public interface CustomerClickListener
	{
		public void onClick();
	}
	
	

}
