/*
 * Completes a password recovery in one of three modes chosen from the launch extras. The modes are
 * an email confirmation with only a back button, a reset after phone verification, and a change of
 * password that also asks for the old one. onCreate reads isemail and resetbyold, picks the
 * layout, and in phone mode keeps the user_id, username and reset_verify passed by the caller.
 * save checks the fields with checkPasswordLength, sends either modifyPassword with personInfo's
 * online token or resetPasswordByMobile with the stored values, and shows a wait dialog. The
 * handler closes the dialog and, on success, shows a prompt and finishes.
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

/**
 * description： 找回密码结果界面
 */
public class FindPasswordResultActivity extends PersonalBaseActivity implements
		View.OnClickListener {
	/** 是否是邮箱找回方式 */
	private boolean mIsEmail = true;
	/** 是否是通过旧密码重置 */
	private boolean mIsResetByOld = false;

	/** 邮箱成功找回 */
	private Button mBackButton;
	/** 重新设置密码 */
	private Button mSaveButton;
	/** 旧密码，新密码，确认密码 */
	private EditText mOldPasswordEditText, mPasswordEditText,
			mConfirmPasswordEditText;
	/**
	 * Shows personInfo's username when changing with the old password, or the passed username
	 * otherwise.
	 */
	private TextView mAccountTextView;
	private Dialog mProgressDialog;
	/**
	 * Set from the launch extras only in phone mode, and sent as-is by resetPasswordByMobile.
	 */
	private String user_id;
	private String username;
	private String reset_verify;

	// 网络请求处理类
	private KuaiWanAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Without extras mIsEmail keeps its default of true; with extras, a missing isemail reads
		// as false, since Bundle.getBoolean returns false for absent keys.
		if (bundle != null) {
			mIsEmail = bundle.getBoolean("isemail");
			mIsResetByOld = bundle.getBoolean("resetbyold", false);
		}

		if (mIsEmail) {
			setContentView(R.layout.layout_personal_find_password_result_email_activity);
		} else {
			if (bundle != null) {
				// user_id: 用户编号
				user_id = bundle.getString("user_id");
				// username: 用户名
				username = bundle.getString("username");
				// reset_verify: 重设密码校验码
				reset_verify = bundle.getString("reset_verify");
			}
			setContentView(R.layout.layout_personal_find_password_result_reset_activity);
		}
		/** 初始化控件数据 */
		initView();
		/** 初始化参数 */
		initParam();
	}

	/** 初始化控件数据 */
	@Override
	protected void initView() {
		super.initView();
		if (mIsEmail) {
			// The email layout has only this button; the reset fields stay null, and save is wired
			// only in the reset layout.
			mBackButton = (Button) findViewById(R.id.personal_back);
			mBackButton.setOnClickListener(this);
		} else {
			mAccountTextView = (TextView) findViewById(R.id.personal_username);
			mOldPasswordEditText = (EditText) findViewById(R.id.personal_old_password);
			mPasswordEditText = (EditText) findViewById(R.id.personal_new_password);
			mConfirmPasswordEditText = (EditText) findViewById(R.id.personal_confirm_new_password);
			mSaveButton = (Button) findViewById(R.id.personal_save);
			mSaveButton.setOnClickListener(this);
			// The old-password mode takes its username from the shared personInfo rather than from
			// the extras.
			if (mIsResetByOld) {
				// 显示旧密码
				mOldPasswordEditText.setVisibility(View.VISIBLE);
				// 设置用户名
				mAccountTextView.setText(TempConstants.personInfo.username);
			} else {
				// 隐藏旧密码
				findViewById(R.id.personal_old_password_layout).setVisibility(
						View.GONE);
				// 设置用户名
				mAccountTextView.setText(username);
			}
		}
	}

	/** 初始化参数 */
	private void initParam() {
		// 初始化网络适配器
		adapter = new KuaiWanAdapter(handler);
		// The title depends only on resetbyold; the email and phone-reset modes share the
		// find-password title.
		if (mIsResetByOld) {
			setPersonalHeaderTitle(R.string.personal_modify_password);
		} else
			setPersonalHeaderTitle(R.string.personal_find_password);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.personal_back:
			// 邮件找回密码，返回
			back();
			break;

		case R.id.personal_save:
			// 执行重新设置密码
			save();
			break;

		default:
			break;
		}
	}

	/**
	 * 保存
	 */
	private void save() {
		// All three fields are read in both reset modes; in phone-reset mode the old-password row
		// is only hidden, so the read still works but the value goes unused.
		String old_password = mOldPasswordEditText.getText().toString();
		String new_password = mPasswordEditText.getText().toString();
		String confirmPassword = mConfirmPasswordEditText.getText().toString();
		// Each failed check has already shown its own prompt, so the empty branch needs nothing
		// more; || stops at the first failure, e.g. an old password of 5 characters prompts once
		// and the other two are not checked.
		if (mIsResetByOld) {
			// 验证密码有效性
			if (!checkPasswordLength(old_password)
					|| !checkPasswordLength(new_password)
					|| !checkPasswordLength(confirmPassword)) {
			} else if (!confirmPassword.equals(new_password)) {
				showPromptDialog(R.string.personal_error_two_password_disaccord);
			} else {
				// 发送修改密码的网络请求
				adapter.modifyPassword(old_password, new_password,
						TempConstants.personInfo.online_token);
				// 等待
				mProgressDialog = CustomProgressDialogFactory
						.createLoadingDialog(
								this,
								getString(R.string.personal_dialog_waitting_reset_password));
				mProgressDialog.show();
			}

		} else {
			// 验证密码有效性
			if (!checkPasswordLength(new_password)) {
			} else if (!confirmPassword.equals(new_password)) {
				showPromptDialog(R.string.personal_error_two_password_disaccord);
			} else {
				// 发送重置密码的网络请求
				adapter.resetPasswordByMobile(this.username, this.user_id,
						new_password, this.reset_verify);
				// 等待
				mProgressDialog = CustomProgressDialogFactory
						.createLoadingDialog(
								this,
								getString(R.string.personal_dialog_waitting_reset_password));
				mProgressDialog.show();
			}
		}
	}

	/**
	 * 校验密码
	 * 
	 * @param password
	 * @return
	 */
	private boolean checkPasswordLength(String password) {
		// Empty and short passwords get different prompts: "" gives the no-password prompt,
		// "abc12" (5 characters) the short one, and "abc123" (6) passes.
		if (password.length() == 0) {
			showPromptDialog(R.string.personal_error_no_password);
		} else if (password.length() < 6) {
			showPromptDialog(R.string.personal_error_short_password);
		} else {
			return true;
		}
		// Reached only after one of the two prompts has been shown.
		return false;
	}

	/**
	 * 返回
	 */
	private void back() {
		finish();
	}

	/**
	 * 找回密码
	 * 
	 * @param baseModel
	 */
	private void handleResetPasswordByMobile(BaseModel baseModel) {
		// The dialog is null if no request was sent, hence the check.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (baseModel.ok) {
			// Shows the success prompt and closes the screen.
			showPromptDialog(R.string.personal_ok_reset_password);
			finish();
		} else {
			showPromptDialog(baseModel.reason);
		}
	}
	
	/**
	 * 修改密码
	 * 
	 * @param baseModel
	 */
	private void handleModifyPassword(BaseModel baseModel) {
		// Dismisses the wait dialog opened by save before handling the result.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (baseModel.ok) {
			showPromptDialog(R.string.personal_ok_reset_password);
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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Routes each reply to its handler by message code; 4098 goes to the network-failure
			// path.
			if (msg.what == 8201) {
				BaseModel baseModel = (BaseModel) msg.obj;
				handleModifyPassword(baseModel);
			} else if (msg.what == 8200) {
				BaseModel baseModel = (BaseModel) msg.obj;
				handleResetPasswordByMobile(baseModel);
			} else if (msg.what == 4098) {
				handleNetConnectFail();
			}
		};
	};
}
