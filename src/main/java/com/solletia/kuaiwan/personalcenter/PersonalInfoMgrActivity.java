/*
 * Lets the signed-in user edit the nickname held in the shared TempConstants.personInfo record,
 * and opens the password-reset screen and the phone bind or unbind screens. onCreate wires the
 * views and then fills them from personInfo, so the nickname field and the bind labels show the
 * values present when the screen opens. Saving checks the text locally, sends it through a
 * KuaiWanAdapter built around this screen's handler, and shows a loading dialog. The reply comes
 * back as a message to that handler, which closes the dialog and either updates personInfo or
 * shows the failure reason.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.personalcenter.model.BaseModel;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.utils.StringUtils;

public class PersonalInfoMgrActivity extends PersonalBaseActivity implements
		View.OnClickListener {
	
	/**
	 * Created in initParam with this screen's handler, so replies to its requests arrive as
	 * messages on that handler.
	 */
	private KuaiWanAdapter adapter = null;

	private EditText mNickNameEditText;
	private TextView mAccountTextView;
	private ImageView mDelImageView;
	private Button mSaveButton;
	private LinearLayout mResetPasswordLayout;
	private LinearLayout mBindPhoneLayout;
	
	private TextView mBindActionTextView;
	private TextView mBindStateTextView;
	
	/**
	 * Created fresh on each save and dismissed by whichever reply arrives: success, refusal or
	 * network failure.
	 */
	private Dialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info_mgr_activity);
		// initView must run first, because initParam writes into the views it looks up.
		initView();
		initParam();
	}

	@Override
	protected void initView() {
		super.initView();
		mNickNameEditText = (EditText) findViewById(R.id.personal_info_mgr_nickname);
		mAccountTextView = (TextView) findViewById(R.id.personal_info_mgr_account);
		mDelImageView = (ImageView)findViewById(R.id.personal_info_mgr_del);
		mSaveButton = (Button)findViewById(R.id.personal_info_mgr_save);
		mResetPasswordLayout = (LinearLayout)findViewById(R.id.personal_info_mgr_reset);
		mBindPhoneLayout = (LinearLayout)findViewById(R.id.personal_info_mgr_bind);
		mBindActionTextView = (TextView)findViewById(R.id.personal_info_mgr_bind_state1);
		mBindStateTextView = (TextView)findViewById(R.id.personal_info_mgr_bind_state2);
		
		mDelImageView.setOnClickListener(this);
		mSaveButton.setOnClickListener(this);
		mResetPasswordLayout.setOnClickListener(this);
		mBindPhoneLayout.setOnClickListener(this);
 	}
	
	private void initParam() {
		adapter = new KuaiWanAdapter(handler);
		setPersonalHeaderTitle(R.string.personal_info_mgr);
		
		setAccount();
		
		mNickNameEditText.setText(TempConstants.personInfo.nick);
		
		// A non-empty mobile means a phone is bound and an empty string means none; toBind makes
		// the same test to pick which screen to open.
		if(TempConstants.personInfo.mobile.length()>0){
			mBindActionTextView.setText(R.string.personal_info_mgr_unbind);
			mBindStateTextView.setText(R.string.personal_info_mgr_binded);
		}else{
			mBindActionTextView.setText(R.string.personal_info_mgr_bind);
			mBindStateTextView.setText(R.string.personal_info_mgr_unbinded);
		}
	}
	
	private void setAccount(){
		String account = TempConstants.personInfo.username;
		// The resource string is a format pattern, filled here with the username through
		// String.format.
		account = String.format(getString(R.string.personal_account_fill),account);
		mAccountTextView.setText(account);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.personal_info_mgr_del:
			delNickName();
			break;
		case R.id.personal_info_mgr_save:
			setNickName();
			break;
		case R.id.personal_info_mgr_reset:
			resetPassword();
			break;
		case R.id.personal_info_mgr_bind:
			toBind();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Opens the bind screen, tagged with where it came from, when no phone is on record, and
	 * otherwise the unbind screen. Either way this screen finishes, so reopening it builds a new
	 * instance whose labels are read from personInfo again.
	 */
	private void toBind(){
		if(TempConstants.personInfo.mobile.length()==0){
			Intent it = new Intent(this, BindPhoneActivity.class);
			it.putExtra("from", "PersonalInfoMgrActivity");
			startActivity(it);
		}else{
			Intent it = new Intent(this, PersonalInfoMgrUnbindActivity.class);
			startActivity(it);
		}
		finish();
	}
	
	private void resetPassword(){
		Intent it = new Intent(this, FindPasswordResultActivity.class);
		it.putExtra("resetbyold", true);
		startActivity(it);
	}
	
	private void setNickName(){
		String nick = mNickNameEditText.getText().toString();
		// StringUtils.checkNickName decides what counts as valid; a failed check shows a prompt
		// and sends nothing.
		if((!StringUtils.checkNickName(nick))){
			showPromptDialog(R.string.personal_error_no_nickname);
			return;
		}
		else{
			// The request goes out before the dialog is shown; the reply arrives later through the
			// handler, which dismisses the dialog.
			adapter.modifyNickname(nick, TempConstants.personInfo.online_token);
			mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(this,getString(R.string.personal_dialog_waitting_save));
			mProgressDialog.show();
		}
	}
	
	private void delNickName(){
		mNickNameEditText.setText("");
	}
	
	/**
	 * Runs on the main thread through the handler. On success the field's text is copied into
	 * personInfo, so other screens that read that shared record see the new nickname.
	 */
	protected void handleModifyNickName(BaseModel baseModel) {
		// mProgressDialog is still null if no save has been started on this screen.
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		if (baseModel.ok) {
			TempConstants.personInfo.nick = mNickNameEditText.getText().toString();
			showPromptDialog(R.string.personal_ok_save);
		} else {
			showPromptDialog(baseModel.reason);
		}
	}
	
	private void handleNetConnectFail() {
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}
	
	/**
	 * Field initialisers run before onCreate, so the handler already exists when initParam passes
	 * it to the adapter. Codes not listed here are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8208: // nickname modified
				BaseModel baseModel = (BaseModel) msg.obj;
				handleModifyNickName(baseModel);
				break;
			case 4098: // network connection failed
				handleNetConnectFail();
				break;
			default:
				break;
			}
		}
	};
	
}
