/*
 * Shows a three-button dialog in which every click first calls the optional CallBack's refresh().
 * The click then dismisses the dialog, opens the system wireless settings, or opens
 * KuaiWanSettingActivity. The button views are looked up only in onCreate, which runs when the
 * dialog is first shown.
 */
package com.solletia.kuaiwan.ui.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solletia.kuaiwan.KuaiWanSettingActivity;
import com.solletia.kuaiwan.R;

public class SystemMsgDialogThreeButton extends Dialog implements View.OnClickListener{

    private Context mContext;

    private Button mPostiveButton;

    private Button mMiddleButton;

    private Button mNegatvieButton;

    private CallBack callback;

    public SystemMsgDialogThreeButton(Context context) {
        // Uses the comment_dialog style as the dialog theme.
        this(context, R.style.comment_dialog);
        mContext = context;
    }
    
    public void setCallBack(CallBack callBack) {
    	callback=callBack;
    }

    public SystemMsgDialogThreeButton(Context context, int commentDialog) {
        super(context, commentDialog);
        mContext = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede setContentView, because the platform rejects window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.layout_system_msg_dialog_three_button);
        
        initView();
    }
    
    private void initView(){
    	mPostiveButton = (Button) findViewById(R.id.positive_button);
        mMiddleButton = (Button) findViewById(R.id.middle_button);
        mNegatvieButton = (Button) findViewById(R.id.negative_button);
        
        mPostiveButton.setOnClickListener(this);
        mMiddleButton.setOnClickListener(this);
        mNegatvieButton.setOnClickListener(this);
    }

	/**
	 * refresh() runs for every button, before that button's action and before any dismiss.
	 */
	public void onClick(View view) {
		if (callback != null) {
			callback.refresh();
		}
		switch (view.getId()) {
		case R.id.negative_button:
			onNegativeClick();
			break;
		case R.id.middle_button:
			onMiddleClick();
			break;
		case R.id.positive_button:
			onPositiveClick();
			break;
		}
	}
	
	private void onPositiveClick() {
		dismiss();
		try {
			// The "/" action is replaced by setAction below, and the explicit component points at
			// the settings app's wireless screen.
			Intent intent = new Intent("/");
			ComponentName comp = new ComponentName("com.android.settings",
					"com.android.settings.WirelessSettings");
			intent.setComponent(comp);
			intent.setAction("android.settings.WIRELESS_SETTINGS");
			mContext.startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			mContext.startActivity(intent);
		}
	}
	
	private void onMiddleClick() {
		// The activity is started before the dialog is dismissed.
		Intent intent = new Intent(mContext, KuaiWanSettingActivity.class);
		mContext.startActivity(intent);
		dismiss();
	}
	
	private void onNegativeClick() {
		dismiss();
	}
	
	public interface CallBack {
		public void refresh();
	}


}
