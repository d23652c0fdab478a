/*
 * Lets the user send a feedback message through KuaiWanAdapter, with a contact field that must
 * pass an email or QQ-number check. While in the foreground, the activity registers itself with
 * the application and the MobclickAgent session. Clicking submit sends the request and, if it was
 * sent, thanks the user and finishes straight away without waiting for the reply. Replies reach
 * the Handler: a feedback reply refusing the token triggers a device login, and a successful login
 * resubmits whatever the fields then hold.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.FeedbackSubmitModel;
import com.solletia.kuaiwan.personalcenter.model.LoginHardModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.SharepreferanceUtil;
import com.solletia.kuaiwan.utils.DeviceUtils;
import com.solletia.kuaiwan.utils.StringUtils;

/**
 * 反馈意见
 * 
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "FeedbackActivity";

	private EditText et_qq = null; // QQ

	private EditText et_content = null; // 内容

	private Button btn_ok = null; // 提交按钮

	private ImageButton btn_back = null; // 返回

	private KuaiWanAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_feedback);
		// Set here as well as in onResume, so the global context points to this screen from
		// creation.
		Config.currentContext = FeedbackActivity.this;
		this.initUi();
		this.setListener();

		adapter = new KuaiWanAdapter(handler);
	}

	/**
	 * 初始化界面
	 */
	private void initUi() {
		et_qq = (EditText) this.findViewById(R.id.feedback_qq);
		et_content = (EditText) this.findViewById(R.id.feedback_content);
		btn_ok = (Button) this.findViewById(R.id.btn_submit);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back_feedback);
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		btn_ok.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	/**
	 * 提交反馈
	 */
	private int submitFeedback() {
		// -1 means nothing was sent (empty content or a rejected contact), and 0 means the request
		// went out.
		int ret = -1;

		String qq = et_qq.getText().toString();
		String content = et_content.getText().toString();

		// Only an exactly empty string is rejected; whitespace-only content is sent.
		if (content.equals("")) {
			Toast.makeText(this, "别忘了吼两嗓子哦!", Toast.LENGTH_SHORT).show();
		} else {

			if (StringUtils.checkEmail(qq) || StringUtils.checkQQ(qq)) {
				// The contact passes if either check accepts it. The final 14 equals the code the
				// handler below matches as the feedback reply.
				adapter.feedback(content, "", qq, DeviceUtils
						.getDeviceID(FeedbackActivity.this),
						TempConstants.online_token, DeviceUtils
								.getDeviceName(),
						14);
				ret = 0;
			} else {
				Toast.makeText(this, R.string.feedback_error, Toast.LENGTH_SHORT)
						.show();
			}

		}

		return ret;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 14 is read as a FeedbackSubmitModel and 8193 as a LoginHardModel; other codes
			// are ignored.
			if (msg.what == 14) {

				FeedbackSubmitModel mFeedbackModel = (FeedbackSubmitModel) msg.obj;
				handleFeedback(mFeedbackModel);
			} else if (msg.what == 8193) {
				LoginHardModel obj = (LoginHardModel) msg.obj;
				handleLoginHard(obj);
			}
		}
	};

	private void handleFeedback(FeedbackSubmitModel mFeedbackModel) {
		// On a reply refusing the token the app logs in, and a successful login resubmits from the
		// current field contents.
		if (!mFeedbackModel.ok && "INVALID_TOKEN".equals(mFeedbackModel.reason)) {
			preLogin();
		}

	}

	private void handleLoginHard(LoginHardModel obj) {
		// Only a successful login is stored and followed by a resubmit; a failed one is dropped
		// without a message.
		if (obj.ok) {
			TempConstants.loginHardModel = obj;
			submitFeedback();
		}
	}

	private void preLogin() {
		// Login request built from client id "android", the device id, seconds since the epoch,
		// and is_reg set to 1 only when no cookie is saved.
		String client_id = "android";
		String hwid = DeviceUtils.getDeviceID(FeedbackActivity.this);
		String time = "" + System.currentTimeMillis() / 1000;
		String postfix = "";
		String cookie = SharepreferanceUtil.getCookie(FeedbackActivity.this);
		int is_reg = 0;
		if (cookie.length() > 0) {
			is_reg = 0;
		} else {
			is_reg = 1;
		}
		adapter.loginHard(client_id, hwid, is_reg, time, postfix);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_submit: {
			// A value other than -1 means the request was sent; the toast and finish do not wait
			// for the server reply.
			if (submitFeedback() != -1) {
				Toast.makeText(this, "反馈已提交，非常感谢您对我们的支持！", Toast.LENGTH_SHORT)
						.show();
				this.finish();
			}
			break;
		}
		case R.id.btn_back_feedback:
			this.finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 「Session状态」由后台转到前台
		MobclickAgent.onResume(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		// Paired with removeActivity in onPause, so this activity is registered with the
		// application only between resume and pause.
		app.addActivity(this);
		
		//设置当前Context
		Config.currentContext = FeedbackActivity.this;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 「Session状态」由前台转到后台
		MobclickAgent.onPause(this);
		KuaiWanApplication app = (KuaiWanApplication) getApplicationContext();
		app.removeActivity(this);
	}

}
