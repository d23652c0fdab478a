/*
 * Lets the user remove the phone bound to their account. It shows the account with the stored
 * number masked, requests a verification code for the number typed, then submits the number and
 * the code. Requests go through a KuaiWanAdapter built on this screen's handler, and the same
 * handler runs a 60-second resend countdown by posting code 8214 to itself once a second.
 * Requesting a code locks the phone field until the countdown ends, and a successful unbind clears
 * mobile in the shared TempConstants.personInfo record and closes the screen.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.model.BaseModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.utils.StringUtils;

public class PersonalInfoMgrUnbindActivity extends PersonalBaseActivity
		implements View.OnClickListener {

	private KuaiWanAdapter adapter = null;

	private TextView mAccountTextView;
	private Button mGetAuthCodeButton;
	private EditText mPhoneNumEditText;
	private EditText mAuthCodeEditText;
	private Button mUnbindButton;
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info_mgr_unbind_phone_activity);
		initView();
		initParam();
	}

	@Override
	protected void initView() {
		super.initView();
		mAccountTextView = (TextView) findViewById(R.id.personal_info_mgr_unbind_account);
		mGetAuthCodeButton = (Button) findViewById(R.id.personal_info_mgr_unbind_get_auth_code);
		mPhoneNumEditText = (EditText) findViewById(R.id.personal_info_mgr_unbind_phone_num);
		mAuthCodeEditText = (EditText) findViewById(R.id.personal_info_mgr_unbind_auth_code);
		mUnbindButton = (Button) findViewById(R.id.personal_info_mgr_unbind_unbind_now);

		mGetAuthCodeButton.setOnClickListener(this);
		mUnbindButton.setOnClickListener(this);
	}

	private void initParam() {
		setPersonalHeaderTitle(R.string.personal_info_mgr_unbind);
		adapter = new KuaiWanAdapter(handler);

		String text = getString(R.string.personal_info_mgr_binded2);
		String username = TempConstants.personInfo.username;
		String mobile = TempConstants.personInfo.mobile;
		// Drops the last four characters and appends four asterisks, so 12345678901 becomes
		// 1234567****. mobile must hold at least four characters, because a negative end index
		// makes substring throw.
		mobile = mobile.substring(0, mobile.length() - 4);
		mobile += "****";
		// The format string takes the username first and then the masked number.
		text = String.format(text, username, mobile);
		mAccountTextView.setText(text);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.personal_info_mgr_unbind_get_auth_code:
			getAuthCode();
			break;
		case R.id.personal_info_mgr_unbind_unbind_now:
			unbind();
			break;
		default:
			break;
		}
	}

	/**
	 * Seconds left on the resend countdown; zero means no countdown is running.
	 */
	private int mTime = 0;
	private void setGetAuthCodeButtonTextTimer(){
		String text = getString(R.string.personal_reget);
		text = String.format(text, mTime);
		mGetAuthCodeButton.setText(text);
	}

	private void getAuthCode() {
		String phoneNum = mPhoneNumEditText.getText().toString();

		if ((!StringUtils.checkMobile(phoneNum))) {
			showPromptDialog(R.string.personal_error_phone_num);
			return;
		} else {
			// The phone field stays locked until the countdown reaches zero, so the number can't
			// change while a sent code is pending.
			mPhoneNumEditText.setFocusable(false);
			mPhoneNumEditText.setEnabled(false);
			mAuthCodeEditText.requestFocus();
			// The countdown starts before the request, so the button stays locked even when the
			// request is refused.
			startTimer();
			adapter.getMobileVerify(TempConstants.personInfo.online_token,
					phoneNum);
		}
	}

	private void startTimer() {
		// The first tick is posted at once and shows 59, and each later tick comes a second after
		// the one before. The tick that finds 0 restores the field and the button, about 60
		// seconds after the press.
		mTime = 60;
		handler.sendEmptyMessage(8214);
		mGetAuthCodeButton.setClickable(false);
	}

	private void unbind() {
		String phoneNum = mPhoneNumEditText.getText().toString();
		String authCode = mAuthCodeEditText.getText().toString();

		// Same number check as getAuthCode, plus a non-empty code; either failure shows a prompt
		// and sends nothing.
		if ((!StringUtils.checkMobile(phoneNum))) {
			showPromptDialog(R.string.personal_error_phone_num);
			return;
		} else if (authCode.length() == 0) {
			showPromptDialog(R.string.personal_error_no_authcode);
			return;
		} else {
			// The request is sent first; the dialog is created on the first attempt and reused on
			// later ones.
			adapter.bindPhoneOrUnbindPhone(true,
					TempConstants.personInfo.online_token, phoneNum, authCode);
			if (mProgressDialog == null) {
				mProgressDialog = CustomProgressDialogFactory
						.createLoadingDialog(this,
								getString(R.string.personal_dialog_waitting_unbind));
			}
			mProgressDialog.dismiss();
			mProgressDialog.show();
		}
	}

	/**
	 * Success shows nothing because the countdown is already running; only a refusal shows the
	 * returned reason.
	 */
	private void handleGetAuthCode(BaseModel baseModel) {
		if (!baseModel.ok) {
			showPromptDialog(baseModel.reason);
		}
	}

	private void handleUnBindPhone(BaseModel baseModel) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (baseModel.ok) {
			showPromptDialog(R.string.personal_ok_unbind);
			// Clearing mobile makes the info screen treat the account as unbound the next time it
			// opens.
			TempConstants.personInfo.mobile = "";
			finish();
		} else {
			showPromptDialog(baseModel.reason);
		}
	}

	private void handleNetConnectFail() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown's ticks end with the screen.
		handler.removeMessages(8214);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// All branches share this cast. Timer ticks are sent as empty messages, so obj is null
			// for them and baseModel goes unused.
			BaseModel baseModel = (BaseModel) msg.obj;
			if (msg.what == 8211) { // auth code requested
				handleGetAuthCode(baseModel);
			} else if (msg.what == 8210) { // phone unbound
				handleUnBindPhone(baseModel);
			} else if (msg.what == 8214) {
				//timer
				if(mTime ==0){
					mPhoneNumEditText.setFocusable(true);
					mPhoneNumEditText.setFocusableInTouchMode(true);
					mPhoneNumEditText.setEnabled(true);
					mGetAuthCodeButton.setClickable(true);
					mGetAuthCodeButton.setText(R.string.personal_get_auth_code);
				}else{
					mTime--;
					setGetAuthCodeButtonTextTimer();
					// Each tick posts the next one a second later, and the chain stops at the tick
					// that finds mTime at 0.
					handler.sendEmptyMessageDelayed(8214, 1000);
				}
			}else if (msg.what == 4098) { // network connection failed
				handleNetConnectFail();
			}
		}
	};
}
