/*
 * Builds a message dialog from an inflated layout, with a title, body text and up to three
 * buttons, and sizes its window as a fraction of the screen. A constructor stores the context and,
 * optionally, size ratios, the middle-button flag or a custom layout id; initDialog then inflates
 * the view, sizes the window and makes each button forward its clicks to the listener stored for
 * it. The setters only record text and listeners in fields, and show() copies them into the views
 * and hides buttons that have no listener. So every setter except setCancelAble must run before
 * the first show().
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;

public class SystemMsgDialog {
	/** 对话框按钮*/
	public static final int BUTTON_POSITIVE = 1;
	public static final int BUTTON_NEGATIVE = 2;
	public static final int BUTTON_MIDDEN = 3;
	
	/** 应用程序上下文 */
	private Context mContext = null;
	/** 布局宽、高的比率 */
	private float ratioWidth, ratioHeight;
	
	/** 对话框 */
	private Dialog mDialog = null;
	
	/** 是否已调用过显示 */
	private boolean mShowing = false;
	
	/** 对话框正面按钮点击时监听器 */
	private OnDialogButtonClickListener mPositiveButtonListener;
	/** 对话框负面按钮点击时监听器 */
	private OnDialogButtonClickListener mNegativeButtonListener;
	/** 中间按钮的点击监听器 */
	private OnDialogButtonClickListener mMiddleButtonListener;
	
	/** 对话框正面按钮文字 */
	private CharSequence mPositiveButtonText;
	/** 对话框负面按钮文字 */
	private CharSequence mNegativeButtonText;
	/** 中间按钮的文字 */
	private CharSequence mMiddleButtonText;
	
	/** 是否显示中间按钮 */
	private boolean showMiddleButton = false;
	
	/** 内容 */
	private CharSequence content;
	/** 标题 */
	private CharSequence title;
	
	/** 标题对象 */
	private TextView titleView;
	/** 内容对象 */
	private TextView contentTextView;
	
	/** 对话框确定按钮对象 */
	private Button positiveButton;
	/** 对话框取消按钮对象 */
	private Button negativeButton;
	/** 中间按钮的对象 */
	private Button middleButton;
	
	/**
	 * Zero selects the built-in layout_system_msg_dialog in initDialog, and any other value is
	 * inflated in its place.
	 */
	private int layoutID = 0;
	/**
	 * When false and no middle listener is set, show() hides the middle button; when true, the
	 * middle button keeps the visibility set by the layout and constructor.
	 */
	public boolean mbisShow = true;
	/**
	 * 接口：对话框按钮点击后的响应接口
	 */
	public interface OnDialogButtonClickListener {
		void onClick(Dialog dialog, int which);
	}
		
	/**
	 * 对话框构造函数
	 * @param context		应用程序上下文
	 */
	public SystemMsgDialog(Context context) {
		this.mContext = context;
		initDialog();
		
	}
	
	/**
	 * 对话框构造函数
	 * @param context		应用程序上下文
	 * @param ratioWidth	宽的比率
	 * @param ratioHeight	高的比率
	 */
	public SystemMsgDialog(Context context, float ratioWidth, float ratioHeight) {
		this.mContext = context;
		this.ratioWidth = ratioWidth;
		this.ratioHeight = ratioHeight;
		initDialog();
		
	}
	
	/**
	 * 对话框构造函数
	 * @param context			应用程序上下文
	 * @param ratioWidth		宽的比率
	 * @param ratioHeight		高的比率
	 * @param showMiddleButton	是否显示为三个按钮
	 */
	public SystemMsgDialog(Context context, float ratioWidth, float ratioHeight, boolean showMiddleButton) {
		this.mContext = context;
		this.ratioWidth = ratioWidth;
		this.ratioHeight = ratioHeight;
		this.showMiddleButton = showMiddleButton;
		initDialog();
	}
		
	/**
	 * Both ratio fields stay 0 here, so the window gets the default ratios. The given layout must
	 * contain views with the ids positive_button, negative_button, middle_button, title and
	 * content, because they are used without null checks.
	 */
	public SystemMsgDialog(Context context, int layoutID) {
		this.mContext = context;
		this.layoutID = layoutID;		
		initDialog();
	}
	
	/**
	 * 判断对话框是否正在显示
	 * @return true如果对话框正在显示
	 */
	public boolean isShowing() {
		// Reports the state of the wrapped platform Dialog.
		return mDialog == null ? false : mDialog.isShowing();
	}
	
	/**
	 * 对话框消失
	 */
	public void dismiss() {
		// The isShowing check makes repeated calls harmless.
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}
	
	/**
	 * 获取内嵌的TEXTVIEW
	 */
	public TextView getTextView() {
		return contentTextView;
	}
	
	/**
	 * 初始化对话框
	 */
	private void initDialog() {
		// 1、初始化布局
		View contentView;
		if(layoutID == 0){
			contentView  = LayoutInflater.from(mContext).inflate(R.layout.layout_system_msg_dialog, null);
		}
		else{
			contentView  = LayoutInflater.from(mContext).inflate(layoutID, null);
		}
		mDialog  = new Dialog(mContext);
		// Must come before setContentView, because the platform only accepts window features
		// before content is added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(contentView);
		Window mWindow = mDialog.getWindow();
		// A fully transparent window background, so only the inflated layout's own drawing is
		// visible.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));// 设置透明的窗口背景
		WindowManager.LayoutParams lp = mWindow.getAttributes();
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		mWindow.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenWidth = outMetrics.widthPixels;
		int screenHeight = outMetrics.heightPixels;
		// A ratio left at 0, as the one-argument and layout-id constructors do, falls back to 0.9
		// of the width and 0.4 of the height. For example, a 1080x1920 display gives lp.width 972
		// and lp.height 768.
		if(ratioWidth == 0){
			ratioWidth = 0.9f;
		}
		if(ratioHeight == 0){
			ratioHeight = 0.4f;
		}
		// The int cast truncates, so 1081 * 0.9 = 972.9 becomes 972.
		lp.width = (int) (screenWidth * ratioWidth);
		lp.height = (int) (screenHeight * ratioHeight);
		mWindow.setAttributes(lp);
		
		// 2、初始化布局中的子文件
		positiveButton = (Button) contentView.findViewById(R.id.positive_button);
		negativeButton = (Button) contentView.findViewById(R.id.negative_button);
		middleButton   = (Button) contentView.findViewById(R.id.middle_button);
		// With three buttons, the negative and middle buttons get WRAP_CONTENT params and a
		// 10-pixel left margin. These replace whatever layout params the XML gave them.
		if(showMiddleButton){
			middleButton.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lpMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpMargin.setMargins(10, 0, 0, 0);
			negativeButton.setLayoutParams(lpMargin);
			middleButton.setLayoutParams(lpMargin);
		}
		titleView = (TextView) contentView.findViewById(R.id.title);
		contentTextView = (TextView) contentView.findViewById(R.id.content);
		// 3、初始化布局中子文件的响应
		positiveButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mPositiveButtonListener != null)
					mPositiveButtonListener.onClick(mDialog, BUTTON_POSITIVE);	
			}	
		});
		negativeButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mNegativeButtonListener != null)
					mNegativeButtonListener.onClick(mDialog, BUTTON_NEGATIVE);	
			}	
		});
		middleButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mMiddleButtonListener != null){
					mMiddleButtonListener.onClick(mDialog, BUTTON_MIDDEN);
				}
			}		
		});
	}
	
	/**
	 * 对话框是否允许取消
	 * @param cancelable	true对话框可以取消
	 */
	public void setCancelAble(boolean cancelable) {
		// Acts on the wrapped Dialog at once, so unlike the text setters it also works after
		// show().
		mDialog.setCancelable(cancelable);
	}
	
	/**
	 * 设置负面按钮
	 * @param text				按钮内容
	 * @param onClickListener	按钮点击后的监听器
	 */
	public void setNegativeButton(CharSequence text, OnDialogButtonClickListener onClickListener) {
		// Only stored here. A null listener makes show() hide this button and ignore the text.
		this.mNegativeButtonListener = onClickListener;
		this.mNegativeButtonText	 = text;
	}
	
	/**
	 * 设置正面按钮
	 * @param text			按钮的内容
	 * @param onClickListener	按钮点击后的响应函数
	 */
	public void setPositiveButton(CharSequence text, OnDialogButtonClickListener onClickListener) {
		this.mPositiveButtonListener = onClickListener;
		this.mPositiveButtonText	 = text;
	}
	
	/**
	 * 设置中间的button
	 * @param text
	 * @param onClick	按钮点击
	 */
	public void setMiddleButton(CharSequence text, OnDialogButtonClickListener onClick){
		this.mMiddleButtonListener = onClick;
		this.mMiddleButtonText = text;
	}
	
	/**
	 * 设置对话框内容
	 * @param content
	 */
	public void setContent(CharSequence content) {
		this.content = content;
	}
	
	/**
	 * 获取对话框内容
	 * @return content, 对话框内容
	 */
	public CharSequence getContent(){
		return this.content;
	}
	
	/**
	 * 设置对话框标题
	 * @param title
	 */
	public void setTitle(CharSequence title) {
		this.title = title;
	}
	
	/**
	 * 显示对话框
	 */
	public void show() {
		// The body runs only on the first call, because mShowing is set here and never cleared.
		// Later calls neither update the views nor show the dialog again.
		if(!mShowing){
			mShowing = true;
			this.titleView.setText(this.title);
			this.contentTextView.setText(this.content);
			// Visibility depends on the listener, not the text, so a listener with null text gives
			// a button with no label.
			if (mPositiveButtonListener != null) {
				this.positiveButton.setText(mPositiveButtonText);
			} else {
				this.positiveButton.setVisibility(View.GONE);
			}
			if (mNegativeButtonListener != null) {
				this.negativeButton.setText(mNegativeButtonText);
			} else {
				this.negativeButton.setVisibility(View.GONE);
			}
			if(mMiddleButtonListener != null){
				this.middleButton.setText(mMiddleButtonText);
			} else {
				if (!mbisShow) { // 没有监听器且mbisShow为false时隐藏中间按钮
					this.middleButton.setVisibility(View.GONE);
				}
			}
			mDialog.show();			
		}
	}
}
