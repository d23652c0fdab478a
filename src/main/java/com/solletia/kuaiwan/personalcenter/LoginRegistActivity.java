/*
 * Runs the login and quick-registration screen shown inside PathActivity, driving a two-step login
 * against KuaiWanAdapter whose replies come back as messages on the handler. preLogin checks the
 * fields and asks for a handshake; handleLoginHard stores a successful reply in
 * TempConstants.loginHardModel and calls login, which encrypts the password with that reply's key
 * and sends the real login. handleLogin then saves the cookie, publishes the profile in
 * TempConstants and tells the parent to show the info screen. Quick registration asks for a
 * generated account and opens RegisterActivity with it, and any network failure closes the pending
 * progress dialog.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.model.GenerateAccountModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.PersonInfoMode;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.EncrypteDecrypteUtil;
import com.solletia.kuaiwan.personalcenter.util.ErrorMsgUtil;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.utils.DeviceUtils;

public class LoginRegistActivity extends Activity implements View.OnClickListener
{

	private AutoCompleteTextView mUserNameAutoCompleteTextView;
	private EditText mPasswordEditText;
	private Button mLoginButton;
	private Button mRegistButton;
	private Button mFindPasswordButton;
	private Dialog mProgressDialog;
	private FrameLayout contentLayout;
	/**
	 * Built in initParam around the handler, so every request made through it reports back as a
	 * message to handleMessage below.
	 */
	private KuaiWanAdapter adapter = null;
	/**
	 * Holds the latest login reply; the handler sets it just before handleLogin reads it.
	 */
	private PersonInfoMode mPersonInfo;
	private Toast toast;

	/**
	 * Runs on the main thread and routes adapter replies by message code; the delayed keyboard and
	 * toast tasks are also posted through it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 8193: // login hard result
					handleLoginHard((LoginHardModel) msg.obj);
					break;
				case 8194: // login result
					mPersonInfo = (PersonInfoMode) msg.obj;
					handleLogin();
					break;
				case 4098: // network failure
					handleNetConnectFail();
					break;
				case 8198: // generated account result
					handleGenerateAccount((GenerateAccountModel) msg.obj);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_login_regist_activity);
		initView();
		initParam();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Publishes this screen as the app-wide current context; each screen shown here does the
		// same on resume, so the one resumed last is what Config holds.
		Config.currentContext = LoginRegistActivity.this;
	}

	private void initView()
	{
		mUserNameAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.personal_username);
		mPasswordEditText = (EditText) findViewById(R.id.personal_password);
		mLoginButton = (Button) findViewById(R.id.personal_login);
		mRegistButton = (Button) findViewById(R.id.personal_quick_regist);
		mFindPasswordButton = (Button) findViewById(R.id.personal_find_password);
		contentLayout = (FrameLayout) findViewById(R.id.layout_search_content);
		contentLayout.setVisibility(View.GONE);

		mLoginButton.setOnClickListener(this);
		mRegistButton.setOnClickListener(this);
		mFindPasswordButton.setOnClickListener(this);

		mUserNameAutoCompleteTextView.setVisibility(View.VISIBLE);
		mUserNameAutoCompleteTextView.setOnClickListener(this);

		final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Posted through the shared handler, so the keyboard is forced open on the password field
		// two seconds after setup even if focus has moved since.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				manager.showSoftInput(mPasswordEditText, InputMethodManager.SHOW_FORCED);
			}
		}, 2000);
	}

	private void initParam()
	{
		adapter = new KuaiWanAdapter(handler);

		// Prefills the saved account; handleLogin passes the username to putCookie after a
		// successful login.
		mUserNameAutoCompleteTextView.setText(SharepreferanceUtil.getAccount(this));
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.personal_login:
				preLogin();
				break;
			case R.id.personal_quick_regist:
				quickRegist();
				// Dialogs are built on the parent activity's context because this screen runs
				// embedded in PathActivity; handleGenerateAccount or the network-failure path
				// closes it.
				mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(getParent(), getString(R.string.personal_dialog_waitting_generate_account));
				mProgressDialog.show();
				break;
			case R.id.personal_find_password:
				findPassword();
				break;

			default:
				break;
		}
	}

	/**
	 * First step of login: both fields must be non-empty before the handshake is requested. Its
	 * reply arrives as message 8193, and handleLogin calls this method again when the server
	 * reports an expired request token.
	 */
	private void preLogin()
	{

		// ADDDEBUG
		String deviceId = DeviceUtils.getDeviceID(this);
		DeviceUtils.getDeviceName();
		Log.e("", "DeviceUtils.getDeviceID--->" + deviceId);

		String username = mUserNameAutoCompleteTextView.getText().toString();
		String password = mPasswordEditText.getText().toString();

		if (username.length() == 0)
		{
			showPromptDialog(R.string.personal_error_no_name);
			return;
		}

		if (password.length() == 0)
		{
			showPromptDialog(R.string.personal_error_no_password);
			return;
		}

		String fm = "android";
		String hwid = DeviceUtils.getDeviceID(this);
		// Whole seconds since the epoch as a decimal string, e.g. 12345678 ms becomes "12345".
		String time = (System.currentTimeMillis() / 1000) + "";
		String extra = "";
		int login = 0;
		// 1 when a cookie is already stored
		if (SharepreferanceUtil.getCookie(this).length() == 0)
		{
			login = 0;
		}
		else
		{
			login = 1;
		}

		mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(getParent(), getString(R.string.personal_dialog_waitting_login));
		mProgressDialog.show();
		adapter.loginHard(fm, hwid, login, time, extra);
	}

	/**
	 * Second step, reached from handleLoginHard only after it has stored a successful handshake in
	 * TempConstants.loginHardModel; that model supplies both the request token sent here and the
	 * key used to encrypt the password.
	 */
	private void login()
	{
		// ADDDEBUG
		String deviceId = DeviceUtils.getDeviceID(this);
		DeviceUtils.getDeviceName();
		Log.e("", "DeviceUtils.getDeviceID--->" + deviceId);

		String cookie = "";
		int create_cookie = 1;
		String request_token = TempConstants.loginHardModel.request_token;
		String time = (System.currentTimeMillis() / 1000) + "";
		String extra = "";
		String username = mUserNameAutoCompleteTextView.getText().toString();
		String password = mPasswordEditText.getText().toString();

		// The fields are read again because they may have changed while the handshake was pending;
		// the progress dialog opened by preLogin is still up, so it is closed before prompting.
		if (username.length() == 0)
		{
			mProgressDialog.dismiss();
			showPromptDialog(R.string.personal_error_no_name);
			return;
		}

		if (password.length() == 0)
		{
			mProgressDialog.dismiss();
			showPromptDialog(R.string.personal_error_no_password);
			return;
		}

		// The typed password is replaced by its Rijndael encryption under the handshake's
		// request_key before it is sent.
		password = EncrypteDecrypteUtil.encrypteRijndael(TempConstants.loginHardModel.request_key, password);
		// In the usual flow preLogin's dialog is still showing, so a new one opens only if none
		// was ever created.
		if (mProgressDialog == null)
		{
			mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(getParent(), getString(R.string.personal_dialog_waitting_login));
			mProgressDialog.show();
		}
		adapter.login(username, cookie, create_cookie, password, request_token, time, extra);

	}

	private void quickRegist()
	{
		generateAccount();
	}

	private void findPassword()
	{
		String username = mUserNameAutoCompleteTextView.getText().toString();
		Intent intent = new Intent(LoginRegistActivity.this, FindPasswordActivity.class);
		intent.putExtra("username", username);
		startActivity(intent);
	}

	/**
	 * The reply arrives as message 8198; handleGenerateAccount opens RegisterActivity with the
	 * proposed username.
	 */
	private void generateAccount()
	{
		adapter.generateAccount();
	}

	private void handleLoginHard(LoginHardModel obj)
	{
		if (obj.ok == true)
		{
			TempConstants.loginHardModel = obj;
			login();
		}
		else
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			// The reason goes through showPromptDialog, which swaps known error codes for local
			// strings.
			showPromptDialog(obj.reason);
		}
	}

	/**
	 * Closes the progress dialog, then acts on the reply held in mPersonInfo. On success the
	 * cookie is saved with the username, the profile and IS_LOGIN become global, and the parent,
	 * cast to PathActivity, switches to the info screen.
	 */
	private void handleLogin()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}

		if (mPersonInfo.ok == true)
		{
			showLoginState();
			String username = mUserNameAutoCompleteTextView.getText().toString();
			SharepreferanceUtil.putCookie(this, mPersonInfo.cookie, username);
			TempConstants.personInfo = mPersonInfo;
			TempConstants.IS_LOGIN = true;
			// The handshake is single-use; clearing it means the next login starts again from
			// preLogin.
			TempConstants.loginHardModel = null;
			PathActivity activity = ((PathActivity) getParent());
			activity.toPersonalInfoActivity();

		}
		else
		{
			// An expired token is retried without telling the user: preLogin rereads the fields,
			// opens a new progress dialog and requests a fresh handshake.
			if (mPersonInfo.reason.equals("ERR.REQUEST_TOKEN_EXPIRED"))
			{
				preLogin();
			}
			else
			{
				showPromptDialog(mPersonInfo.reason);
			}

		}
	}

	private void handleGenerateAccount(GenerateAccountModel obj)
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}

		if (obj.ok == true)
		{
			Intent intent = new Intent(LoginRegistActivity.this, RegisterActivity.class);
			intent.putExtra("username", obj.username);
			startActivity(intent);
		}
		else
		{
			showPromptDialog(obj.reason);
		}

	}

	/**
	 * Message 4098 ends whatever request is pending: the dialog closes and a generic network
	 * message is shown.
	 */
	private void handleNetConnectFail()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}

	private void showLoginState()
	{

	}

	private void showPromptDialog(int rid)
	{
		showPromptDialog(getResources().getString(rid));
	}

	/**
	 * The text may be a server error code: if ErrorMsgUtil maps it to a string resource that text
	 * is shown, otherwise the string appears as given.
	 */
	private void showPromptDialog(String str)
	{
		String content = str;
		if (ErrorMsgUtil.errorHashMap.get(str) != null)
		{
			content = getString(ErrorMsgUtil.errorHashMap.get(str));
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View promptView = inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) promptView.findViewById(R.id.toast_content);
		tv.setText(content);
		// One Toast is reused and cancelled before each prompt, so a new message replaces the
		// previous one rather than queueing behind it.
		if (toast == null)
		{
			toast = new Toast(this);
		}
		toast.cancel();
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(promptView);
		int yOffset = (int) getResources().getDimension(R.dimen.personal_toast_yoffset);
		toast.setGravity(Gravity.BOTTOM, 0, yOffset);
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				toast.show();
			}
		}, 20);
	}
}
