/*
 * Recovers a password either by email or by phone with an SMS code. A radio group chooses the
 * mode: it sets mIsEmailFindWay and shows the matching input area. In phone mode, getAuthCode
 * checks the number, locks it, asks KuaiWanAdapter for a code using the online token of whichever
 * login model in TempConstants is set, and runs a 60-second countdown driven by repeated handler
 * messages. submit checks the fields for the current mode, sends findPassword and shows a wait
 * dialog. The handler routes the replies: a successful recovery opens FindPasswordResultActivity
 * and closes this screen, and in phone mode it passes along the reset_verify, username and user_id
 * needed to set a new password.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.model.BaseModel;
import com.solletia.kuaiwan.personalcenter.model.FindPasswordModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.utils.StringUtils;

/**
 * description： 找回密码界面
 */
public class FindPasswordActivity extends PersonalBaseActivity implements
		View.OnClickListener {
	// 电话找回区域
	private LinearLayout mPhoneWayLayout;
	/**
	 * Email input area; the radio listener shows only one of the two areas at a time.
	 */
	private RelativeLayout mEmailWayLayout;
	// 选择找回方式组件、邮箱编辑控件、手机编辑控件、验证控件、获取验证码&提交&取消组件
	private RadioGroup mRadioGroup;
	private EditText mEmailEditText;
	/**
	 * Locked once a code is requested and unlocked again by the countdown's final tick.
	 */
	private EditText mPhoneNumEditText;
	private EditText mAuthCodeEditText;
	private Button mGetAuthCodeButton;
	private Button mSubmiteButton;
	private Button mCancelButton;
	private RadioButton mEmailRadioButton, mPhoneRadioButton;
	/**
	 * A new dialog is created on each submit, and the reply or a network failure dismisses it.
	 */
	private Dialog mProgressDialog;
	/** 重获验证码的倒计时 */
	private int mTime = 0;
	// 网络请求处理类
	private KuaiWanAdapter adapter = null;
	// 是否是邮箱找回密码
	private boolean mIsEmailFindWay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_find_password_activity);
		/** 初始化控件数据 */
		initView();
		/** 初始化参数 */
		initParam();
	}

	/** 初始化控件数据 */
	@Override
	protected void initView() {
		super.initView();
		// 电话找回区域
		mPhoneWayLayout = (LinearLayout) findViewById(R.id.personal_phone_way);
		mEmailWayLayout = (RelativeLayout) findViewById(R.id.personal_email_way);
		mRadioGroup = (RadioGroup) findViewById(R.id.personal_radioGroup);
		mEmailEditText = (EditText) findViewById(R.id.personal_editText);
		mPhoneNumEditText = (EditText) findViewById(R.id.personal_find_password_phone_num);
		mAuthCodeEditText = (EditText) findViewById(R.id.personal_auth_code);
		mGetAuthCodeButton = (Button) findViewById(R.id.personal_find_password_get_auth_code);
		mSubmiteButton = (Button) findViewById(R.id.personal_submit);
		mCancelButton = (Button) findViewById(R.id.personal_cancel);
		mEmailRadioButton = (RadioButton) findViewById(R.id.personal_radioEmail);
		mPhoneRadioButton = (RadioButton) findViewById(R.id.personal_radioPhone);
		// This listener is the only thing that changes mIsEmailFindWay; until it fires the flag
		// stays false, so submit treats the screen as phone mode.
		mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

		mSubmiteButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mGetAuthCodeButton.setOnClickListener(this);
	}

	/** 初始化参数 */
	private void initParam() {
		// The adapter delivers its replies to handler, which therefore receives all request
		// results for this screen.
		adapter = new KuaiWanAdapter(handler);
		setPersonalHeaderTitle(R.string.personal_find_password);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.personal_find_password_get_auth_code:
			// 获取验证码
			getAuthCode();
			break;

		case R.id.personal_submit:
			// 提交找回密码
			submit();
			break;

		case R.id.personal_cancel:
			// 取消找回密码
			cancel();
			break;

		default:
			break;
		}

	}

	/**
	 * 获取验证码
	 */
	private void getAuthCode() {
		// Ignored while a countdown is running, so no new code is requested until mTime falls back
		// to 0.
		if (mTime == 0) {
			// 检测手机号码合法
			String phoneNum = mPhoneNumEditText.getText().toString();
			if (!StringUtils.checkMobile(phoneNum)) {
				showPromptDialog(R.string.personal_error_phone_num);
			} else {
				mPhoneNumEditText.setFocusable(false);
				mPhoneNumEditText.setEnabled(false);
				mAuthCodeEditText.requestFocus();
				// loginHardModel's token is preferred; logoutAndLoginHard is used only when
				// loginHardModel is null.
				if (TempConstants.loginHardModel != null) {
					// 通知后台发送验证码到该手机号码
					adapter.getMobileVerify(TempConstants.loginHardModel.online_token, phoneNum);

				} else if (TempConstants.logoutAndLoginHard != null) {
					adapter.getMobileVerify(TempConstants.logoutAndLoginHard.online_token, phoneNum);
				}
				startTimer();
			}
		}
	}

	/** 启动计时器 计时60秒 */
	private void startTimer() {
		// Trace: the immediate tick lowers 60 to 59 and schedules the next one a second later; the
		// tick that finds 0 restores the field and the button.
		mTime = 60;
		// 发送消息
		handler.sendEmptyMessage(8214);
		mGetAuthCodeButton.setClickable(false);
	}

	/** 计时器设置验证码按钮文字 */
	private void setGetAuthCodeButtonTextTimer() {
		String text = getString(R.string.personal_reget);
		// The resource is a format string filled with the seconds left, e.g. 59 on the first tick.
		text = String.format(text, mTime);
		mGetAuthCodeButton.setText(text);
	}

	/** 提交找回密码 */
	private void submit() {
		// The fields for the unused mode stay empty strings, so findPassword receives either the
		// email or the phone-and-code pair.
		String email = "";
		String phoneNum = "";
		String authCode = "";
		if (mIsEmailFindWay) {
			email = mEmailEditText.getText().toString();
			// Email mode needs only a valid address; the phone and code fields are not read.
			if (!StringUtils.checkEmail(email)) {
				showPromptDialog(R.string.personal_error_email);
				return;
			}
		} else {
			// 检测手机号码合法
			phoneNum = mPhoneNumEditText.getText().toString();
			authCode = mAuthCodeEditText.getText().toString();
			if (!StringUtils.checkMobile(phoneNum)) {
				showPromptDialog(R.string.personal_error_phone_num);
				return;
			}
			// 检测验证码有效性
			if (StringUtils.isBlank(authCode)) {
				showPromptDialog(R.string.personal_error_auth_code);
				return;
			}
		}
		// 发送找回密码的网络请求
		adapter.findPassword(email, phoneNum, authCode);
		// 等待
		mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(this,
				getString(R.string.personal_dialog_waitting_find_password));
		// Shown after the request is sent and dismissed by handleFindPassword or
		// handleNetConnectFail.
		mProgressDialog.show();
	}

	/**
	 * 取消
	 */
	private void cancel() {
		finish();
	}

	/**
	 * 找回密码
	 * 
	 * @param findPasswordModel
	 */
	private void handleFindPassword(FindPasswordModel findPasswordModel) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		Intent intent = null;
		// An email success passes only isemail=true, so the result screen shows its email layout.
		if (mIsEmailFindWay) {
			if (findPasswordModel.ok) {
				intent = new Intent(this,
						FindPasswordResultActivity.class);
				intent.putExtra("isemail", true);
				startActivity(intent);
				finish();
			} else {
				showPromptDialog(findPasswordModel.reason);
			}
		} else {
			if (findPasswordModel.ok) {
				intent = new Intent(this, FindPasswordResultActivity.class);
				// resetbyold=false makes the result screen hide the old-password row and show the
				// username passed here; the three values that follow are what it sends to
				// resetPasswordByMobile.
				intent.putExtra("isemail", false);
				intent.putExtra("resetbyold", false);
				intent.putExtra("reset_verify", findPasswordModel.reset_verify);
				intent.putExtra("username", findPasswordModel.username);
				intent.putExtra("user_id", findPasswordModel.user_id);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so going back from the result
				// screen skips it.
				finish();
			} else {
				showPromptDialog(findPasswordModel.reason);
			}
		}
		
	}

	/**
	 * 处理获取验证码消息
	 */
	private void handleGetAuthCode(BaseModel baseModel) {
		// Success needs no action because the countdown is already running; only a failure reason
		// is shown.
		if (!baseModel.ok) {
			showPromptDialog(baseModel.reason);
		}
	}

	/**
	 * 处理网络响应失败
	 */
	private void handleNetConnectFail() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}

	/**
	 * 选择找回密码方式
	 */
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Both areas are hidden first so that exactly one is visible after the check.
			mPhoneWayLayout.setVisibility(RelativeLayout.GONE);
			mEmailWayLayout.setVisibility(RelativeLayout.GONE);
			// Any checked id other than the email button's selects phone mode.
			if (checkedId == mEmailRadioButton.getId()) {
				mIsEmailFindWay = true;
				mEmailWayLayout.setVisibility(RelativeLayout.VISIBLE);
			} else {
				mIsEmailFindWay = false;
				mPhoneWayLayout.setVisibility(RelativeLayout.VISIBLE);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown's ticks end with the screen.
		handler.removeMessages(8214);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 8199) {
				// This reply is cast to FindPasswordModel because it carries the reset fields that
				// are forwarded on success.
				FindPasswordModel findPasswordModel = (FindPasswordModel) msg.obj;
				handleFindPassword(findPasswordModel);
			} else if (msg.what == 8214) {
				// The countdown ends here, restoring the phone field and the button label.
				if (mTime == 0) {
					// 时间已经为空，重置手机号码，验证码框状态
					mPhoneNumEditText.setFocusable(true);
					mPhoneNumEditText.setFocusableInTouchMode(true);
					mPhoneNumEditText.setEnabled(true);
					mGetAuthCodeButton.setClickable(true);
					mGetAuthCodeButton.setText(R.string.personal_get_auth_code);
				} else {
					mTime--;
					setGetAuthCodeButtonTextTimer();
					// Each tick schedules the next one a second later.
					handler.sendEmptyMessageDelayed(
							8214,
							1000L);
				}
			} else if (msg.what == 8211) {
				// The cast happens inside this branch because tick messages carry no object.
				BaseModel baseModel = (BaseModel) msg.obj;
				handleGetAuthCode(baseModel);
			} else if (msg.what == 4098) {
				// Closes any wait dialog and shows the network error prompt.
				handleNetConnectFail();
			}
		};
	};
}
