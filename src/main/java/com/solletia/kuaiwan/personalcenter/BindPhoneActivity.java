/*
 * Lets the signed-in user attach a mobile number to the account held in TempConstants.personInfo.
 * When the extras say it came from PersonalInfoMgrActivity, onCreate goes straight to the bind
 * form built by bindNow; otherwise it first shows a screen to bind now or later. On the form,
 * getAuthCode checks the number, locks its field, starts a 60-second countdown and asks
 * KuaiWanAdapter to send a code. doBindNow checks the number and the code, sends the bind request
 * and shows a wait dialog. The one handler receives both the replies and the countdown ticks,
 * routes them by message code, and on a successful bind stores the number in personInfo.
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

/**
 * description： 绑定手机界面
 */
public class BindPhoneActivity extends PersonalBaseActivity implements View.OnClickListener {
	/**
	 * Built on the first bind attempt and reused after that; the bind reply or a network failure
	 * dismisses it.
	 */
	private Dialog mProgressDialog;
	//帐号名
	private TextView mAccountNameTextView;
	//立即绑定按钮，稍后绑定按钮
	private Button mBindNowButton,mBindLaterButton;
	// 手机号码编辑框
	private EditText mPhoneNumEditText;
	// 验证码编辑框
	private EditText mAuthCodeEditText;
	/**
	 * Unclickable while the countdown runs, and its label then shows the seconds left.
	 */
	private Button mGetAuthCodeButton;
	// 绑定手机
	private Button mDoBindButton;
	// 网络请求处理类
	private KuaiWanAdapter adapter = null;
	/** 重获验证码的倒计时 */
	private int mTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Coming from PersonalInfoMgrActivity skips the choose screen and opens the bind form
		// directly. Otherwise the now/later choose screen is shown first.
		Bundle bundle = getIntent().getExtras();
		// getExtras() can return null when the activity is started without extras, so the bundle
		// is checked first; putting the literal first also copes with a missing "from" key.
		if(bundle != null && "PersonalInfoMgrActivity".equals(bundle.getString("from"))){
			bindNow();
		} else {
			setContentView(R.layout.layout_personal_bind_phone_choose_activity);
			/** 初始化控件数据 */
			initView();
			/** 初始化参数 */
			initParam();
		}
	}

	/** 初始化控件数据 */
	@Override
	protected void initView() {
		super.initView();
		// These two buttons exist only in the choose layout; on the direct path they stay null and
		// nothing touches them.
		mBindNowButton = (Button)findViewById(R.id.personal_bind_phone_now);
		mBindLaterButton = (Button)findViewById(R.id.personal_bind_phone_later);
		mBindNowButton.setOnClickListener(this);
		mBindLaterButton.setOnClickListener(this);
	}
	
	/**
	 * Looks up the form's widgets after bindNow has swapped in the bind layout, calling the base
	 * initView again against the new content view.
	 */
	private void initBindView(){
		super.initView();
		mAccountNameTextView = (TextView)findViewById(R.id.personal_username);
		mPhoneNumEditText = (EditText)findViewById(R.id.personal_phone_num);
		mAuthCodeEditText = (EditText)findViewById(R.id.personal_auth_code);
		mGetAuthCodeButton = (Button)findViewById(R.id.personal_get_auth_code);
		mDoBindButton = (Button)findViewById(R.id.personal_do_bind_now);
		mGetAuthCodeButton.setOnClickListener(this);
		mDoBindButton.setOnClickListener(this);
	}

	/** 初始化参数 */
	private void initParam() {
		setPersonalHeaderTitle(R.string.personal_bind_phone);
	}
	
	/** 初始化参数 */
	private void initBindParam() {
		mAccountNameTextView.setText(TempConstants.personInfo.username);
		// The adapter is created only here, so getAuthCode and doBindNow depend on bindNow having
		// run; its replies arrive on handler.
		adapter = new KuaiWanAdapter(handler);
		setPersonalHeaderTitle(R.string.personal_bind_phone);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.personal_get_auth_code:
			// 获取验证码
			getAuthCode();
			break;

		case R.id.personal_do_bind_now:
			// 执行绑定
			doBindNow();
			break;
		case R.id.personal_bind_phone_now:
			// 立即绑定
			bindNow();
			break;

		case R.id.personal_bind_phone_later:
			// 稍后绑定
			bindLater();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Replaces the current content with the bind form; reached from onCreate or from the bind-now
	 * button.
	 */
	private void bindNow(){
		setContentView(R.layout.layout_personal_bind_phone_activity);
		/** 初始化控件数据 */
		initBindView();
		/** 初始化参数 */
		initBindParam();
	}
	
	/** 稍后绑定，关闭界面 */
	private void bindLater(){
		finish();
	}

	/** 获取验证码 */
	private void getAuthCode() {
		// Ignored while a countdown is running (mTime above 0), so no second code can be requested
		// until it ends.
		if (mTime == 0) {
			// 检测手机号码合法
			String phoneNum = mPhoneNumEditText.getText().toString();
			if (!StringUtils.checkMobile(phoneNum)) {
				showPromptDialog(R.string.personal_error_phone_num);
			} else {
				// The number stays fixed while the code is pending; the countdown's final tick
				// enables the field again.
				mPhoneNumEditText.setFocusable(false);
				mPhoneNumEditText.setEnabled(false);
				mAuthCodeEditText.requestFocus();
				// 开启计时器
				startTimer();
				// 通知后台发送验证码到该手机号码
				adapter.getMobileVerify(TempConstants.personInfo.online_token, phoneNum);
			}
		}
	}

	/** 启动计时器 计时60秒 */
	private void startTimer() {
		// Trace: the immediate tick turns 60 into 59 and schedules the next one; after 60 ticks
		// mTime is 0, and the following tick restores the field and the button, about 60 seconds
		// after the request.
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

	/** 执行绑定 */
	private void doBindNow() {
		// 检测手机号码合法
		String phoneNum = mPhoneNumEditText.getText().toString();
		// 检测验证码输入不为空
		String authCode = mAuthCodeEditText.getText().toString();
		if (!StringUtils.checkMobile(phoneNum)) {
			showPromptDialog(R.string.personal_error_phone_num);
		} else if (authCode.length() == 0) {
			showPromptDialog(R.string.personal_error_no_authcode);
		} else {
			// 请求网络
			adapter.bindPhoneOrUnbindPhone(false, TempConstants.personInfo.online_token, phoneNum, authCode);
			// 等待
			if(mProgressDialog == null){
				// Created only once and kept in the field for later attempts.
				mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(this,
						getString(R.string.personal_dialog_waitting_bind));
			}
			// Dismissing first hides a dialog still open from an earlier attempt before it is
			// shown again.
			mProgressDialog.dismiss();
			mProgressDialog.show();
		}
	}

	/**
	 * 处理获取验证码消息
	 */
	private void handleGetAuthCode(BaseModel baseModel) {
		// A success needs no action because the countdown is already running; only a failure
		// reason is shown.
		if (!baseModel.ok) {
			showPromptDialog(baseModel.reason);
		}
	}

	/**
	 * 绑定手机
	 * @param baseModel
	 */
	private void handleBindPhone(BaseModel baseModel) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (baseModel.ok) {
			showPromptDialog(R.string.personal_ok_bind);
			// Updates the shared personInfo with the number that was just bound.
			TempConstants.personInfo.mobile = mPhoneNumEditText.getText().toString();
			finish();
		} else {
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The countdown's ticks end with the screen.
		handler.removeMessages(8214);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message is cast, but only the reply branches use the object; tick messages are
			// sent empty, so their obj is null.
			BaseModel baseModel = (BaseModel) msg.obj;
			if (msg.what == 8211) {
				handleGetAuthCode(baseModel);
			}else if (msg.what == 8209){
				handleBindPhone(baseModel);
			}
			else if (msg.what == 8214) {
				// mTime is 0 here on the tick after the label showed 0, so this branch ends the
				// countdown.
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
					handler.sendEmptyMessageDelayed(8214,
							1000L);
				}
			} else if (msg.what == 4098) {
				// Closes any wait dialog and shows the network error prompt.
				handleNetConnectFail();
			} 
		};
	};
}
