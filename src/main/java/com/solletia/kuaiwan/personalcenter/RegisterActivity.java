/*
 * Runs the registration screen on the shared login layout, with the login button relabeled to
 * register and the other buttons hidden. Pressing it runs regist(), which checks the fields and
 * the uniqueness flag, sends the request through KuaiWanAdapter and shows a progress dialog.
 * Results come back to the handler by message code and drive a chain: on success a pre-login
 * (loginHard), then a login with the password encrypted by the pre-login key, then saving the
 * cookie and global login state and opening BindPhoneActivity. The uniqueness flag is set by a
 * check that fires when the password field gains focus, and the username field suggests the typed
 * text joined with each email postfix.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.model.BaseModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.PersonInfoMode;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.EncrypteDecrypteUtil;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.utils.DeviceUtils;
import com.solletia.kuaiwan.utils.StringUtils;

/**
 * 注册页面
 */
public class RegisterActivity extends PersonalBaseActivity implements
		View.OnClickListener {
	private AutoCompleteTextView mUserNameAutoCompleteTextView;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private ImageView mMoreImageView;
	private Button mRegistButton;
	private Button mFindPasswordButton;
	private Dialog mProgressDialog;
	private PersonInfoMode mPersonInfo;
	private ArrayAdapter mArrayAdapter;
	/**
	 * Starts true, so registering can go ahead before any check result comes back; only
	 * handleCheckAccount changes it.
	 */
	private boolean mIsUserNameUnique = true;

	private KuaiWanAdapter adapter = null;

	/**
	 * Set in initParam just before the username from the intent is written, so the watcher skips
	 * building suggestions for that one write; every later text change clears it again.
	 */
	private boolean mIsFisrt = false;

	/**
	 * Passed to KuaiWanAdapter in initParam, so each request result arrives here; msg.what picks
	 * the step and msg.obj holds the model type that step expects.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 网络连接失败
			case 4098: {
				RegisterActivity.this.handleNetConnectFail();
				break;
			}
			// 预登陆完成
			case 8193: {
				LoginHardModel model = (LoginHardModel) msg.obj;
				RegisterActivity.this.handleLoginHard(model);
				break;
			}
			// 注册完成
			case 8196: {
				BaseModel baseModel = (BaseModel) msg.obj;
				Log.e("", baseModel.toString());
				RegisterActivity.this.handleRegist(baseModel);
				break;
			}
			// 校验账号完成
			case 8197: {
				BaseModel baseModel = (BaseModel) msg.obj;
				RegisterActivity.this.handleCheckAccount(baseModel);
				break;
			}
			// 登陆完成
			case 8194: {
				// Kept in the field because handleLogin reads it from there, not from the message.
				mPersonInfo = (PersonInfoMode) msg.obj;
				handleLogin();
				break;
			}
			}
		}
	};
	/**
	 * Gaining focus on the password field means the user has moved on from the username, so the
	 * account check runs at that point.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				checkAccount();
			}
		}
	};
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Typing "abc" gives one suggestion per EMAIL_POSTFIX entry, each "abc" followed by
			// that postfix; blank text leaves the old adapter in place.
			if (!mIsFisrt && s.toString().trim().length() > 0) {
				String[] result = generateUsername(s.toString());
				mArrayAdapter = new ArrayAdapter(RegisterActivity.this,
						R.layout.autocompletetextview_item, result);
				mUserNameAutoCompleteTextView.setAdapter(mArrayAdapter);
			}

			mIsFisrt = false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_login_regist_activity);
		initView();
		initParam();
	}

	@Override
	protected void initView() {
		super.initView();
		mUserNameAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.personal_username);
		mUserNameAutoCompleteTextView.setHint(R.string.personal_email_account_regist);
		mUserNameAutoCompleteTextView.addTextChangedListener(mTextWatcher);
		
		mPasswordEditText = (EditText) findViewById(R.id.personal_password);

		mLoginButton = (Button) findViewById(R.id.personal_login);
		mRegistButton = (Button) findViewById(R.id.personal_quick_regist);
		mFindPasswordButton = (Button) findViewById(R.id.personal_find_password);
		mMoreImageView = (ImageView) findViewById(R.id.more);
		
		findViewById(R.id.personal_regist_hint).setVisibility(View.VISIBLE);

		View header = findViewById(R.id.personal_header);
		header.setVisibility(View.VISIBLE);

		mMoreImageView.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		// Only the main button stays visible; onClick sends it to regist() instead of a login.
		mRegistButton.setVisibility(View.GONE);
		mFindPasswordButton.setVisibility(View.GONE);
		mLoginButton.setText(R.string.personal_regsit);

		mPasswordEditText.setHint(R.string.personal_password_length_limit);
		mPasswordEditText.setOnFocusChangeListener(mOnFocusChangeListener);
	}

	private void initParam() {
		// Must be set before setText below, or that write would build a suggestion list as soon as
		// the screen opens.
		mIsFisrt = true;
		adapter = new KuaiWanAdapter(handler);
		// 得到intent中传过来的值
		Bundle bundle = getIntent().getExtras();
		// Without extras the field starts empty.
		String username = "";
		if (bundle != null) {
			username = bundle.getString("username");
		}
		mUserNameAutoCompleteTextView.setText(username);

		this.setPersonalHeaderTitle(R.string.personal_regsit);
	}

	/**
	 * Keeps the order of EMAIL_POSTFIX and does not trim content; trimming is left to the callers'
	 * checks.
	 */
	private String[] generateUsername(String content) {
		String[] result = new String[TempConstants.EMAIL_POSTFIX.length];
		for (int i = 0; i < TempConstants.EMAIL_POSTFIX.length; i++) {
			result[i] = content + TempConstants.EMAIL_POSTFIX[i];
		}
		return result;
	}

	/**
	 * On success the progress dialog stays open while the chain goes on; on failure the chain ends
	 * here with the server's reason.
	 */
	private void handleRegist(BaseModel baseModel) {
		if (baseModel.ok) {
			// 注册成功后，做pre-hard登录
			preLogin();
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			showPromptDialog(baseModel.reason);
		}
	}

	private void handleCheckAccount(BaseModel baseModel) {
		if (baseModel.ok) {
			mIsUserNameUnique = true;
		} else {
			mIsUserNameUnique = false;
		}
	}

	private void handleNetConnectFail() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}

	/**
	 * The model is stored in TempConstants because login() reads request_token and request_key
	 * from there.
	 */
	private void handleLoginHard(LoginHardModel model) {
		if (model.ok) {
			TempConstants.loginHardModel = model;
			login();
		} else {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			showPromptDialog(model.reason);
		}
	}

	/**
	 * Last step of the chain, so the dialog is closed whatever the outcome.
	 */
	private void handleLogin() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mPersonInfo.ok) {
			String username = mUserNameAutoCompleteTextView.getText().toString().trim();

			// 存储cookie
			SharepreferanceUtil.putCookie(this, mPersonInfo.cookie, username);

			TempConstants.personInfo = mPersonInfo;
			TempConstants.IS_LOGIN = true;
			// Cleared because its token and key have now been used.
			TempConstants.loginHardModel = null;
			// 注册后直接登陆，登陆成功之后，跳转绑定手机
			Intent intent = new Intent(this, BindPhoneActivity.class);
			startActivity(intent);
			finish();
		} else {
			showPromptDialog(mPersonInfo.reason);
		}
	}

	/**
	 * Login
	 */
	private void login() {
		String client_id = DeviceUtils.getDeviceID(this);
		String terminal_name = DeviceUtils.getDeviceName();

		Log.e("", "DeviceUtils.getDeviceID--->" + client_id);

		String username = "";
		String cookie = "";// 手动登陆，cookie字段传空
		int create_cookie = 1;// 手动登陆，create_cookie字段传1
		String enpass = "";
		String request_token = TempConstants.loginHardModel.request_token;

		// Unix time in seconds.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String sign = "";

		username = mUserNameAutoCompleteTextView.getText().toString().trim();
		String password = mPasswordEditText.getText().toString();
		// The fields are read again here rather than passed along from regist(), so an empty value
		// at this point ends the chain with a prompt.
		if (username.length() == 0) {
			mProgressDialog.dismiss();
			showPromptDialog(R.string.personal_error_no_name);
		} else if (password.length() == 0) {
			mProgressDialog.dismiss();
			showPromptDialog(R.string.personal_error_no_password);
		} else {

			// The password is Rijndael-encrypted with the pre-login request_key, and the matching
			// request_token is sent with it.
			enpass = EncrypteDecrypteUtil.encrypteRijndael(
					TempConstants.loginHardModel.request_key, password);

			adapter.login(username, cookie, create_cookie, enpass,
					request_token, timestamp, sign);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more:
			showAutoCompletedList();
			break;
		case R.id.personal_login:
			// 注册
			regist();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds suggestions with the platform's one-line dropdown item and opens the list; with blank
	 * text, whatever adapter was set before is shown.
	 */
	private void showAutoCompletedList() {
		String s = mUserNameAutoCompleteTextView.getText().toString();
		if (s.trim().length() > 0) {
			String[] result = generateUsername(s);
			mArrayAdapter = new ArrayAdapter(this,
					android.R.layout.simple_dropdown_item_1line, result);
			mUserNameAutoCompleteTextView.setAdapter(mArrayAdapter);
		}

		mUserNameAutoCompleteTextView.showDropDown();
	}

	/**
	 * 注册
	 */
	private void regist() {
		// 先校验用户名和密码；校验用户名重复；然后调预登陆；成功后调登陆
		String username = mUserNameAutoCompleteTextView.getText().toString()
				.trim();
		String password = mPasswordEditText.getText().toString();
		// Format checks come first, so the uniqueness flag is consulted only for a well-formed
		// name and password.
		if (!StringUtils.checkNoSpecialUsername(username)) {
			showPromptDialog(R.string.personal_error_special_name);
		} else if (!StringUtils.checkNoSpecialPassword(password)) {
			showPromptDialog(R.string.personal_error_special_password);
		} else {
			if (mIsUserNameUnique) {
				// 提交注册请求
				adapter.regist(username, password);
				// Shown after the request is sent; it is closed on a network failure, a failed
				// step, or in handleLogin.
				mProgressDialog = CustomProgressDialogFactory
						.createLoadingDialog(this,
								getString(R.string.personal_dialog_waitting_regist));
				mProgressDialog.show();
			} else {
				showPromptDialog(R.string.personal_error_username_exist);
			}
		}
	}

	private void preLogin() {
		String terminal_type = "android";
		String client_id = DeviceUtils.getDeviceID(this);
		// 0 when no cookie is stored (empty string), otherwise 1.
		int is_auto_create_cookie = 0;

		if (SharepreferanceUtil.getCookie(this).length() == 0) {
			is_auto_create_cookie = 0;
		} else {
			is_auto_create_cookie = 1;
		}
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String sign = "";
		adapter.loginHard(terminal_type, client_id, is_auto_create_cookie,
				timestamp, sign);
	}

	private void checkAccount() {
		String username = mUserNameAutoCompleteTextView.getText().toString()
				.trim();
		// A blank username sends no check and leaves the flag as it was.
		if (username.length() != 0) {
			adapter.checkAccount(username);
		}

	}

}
