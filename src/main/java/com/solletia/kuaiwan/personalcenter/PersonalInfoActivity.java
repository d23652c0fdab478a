/*
 * Shows the logged-in user's profile inside PathActivity, built from the global
 * TempConstants.personInfo that the login screen fills, and opens the recharge, record and
 * account-management screens on tap. Logout asks for confirmation in a dialog, then sends the
 * session's online token through KuaiWanAdapter, whose reply comes back on the handler. A
 * successful reply clears the login globals in TempConstants and tells the parent to show the
 * login screen again, and a network failure closes the progress dialog with a message.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.components.ImageLoader;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.model.LogoutAndLoginHard;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;
import com.solletia.kuaiwan.personalcenter.util.ErrorMsgUtil;
import com.solletia.kuaiwan.personalcenter.view.CustomProgressDialogFactory;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;

public class PersonalInfoActivity extends Activity implements View.OnClickListener
{

	private TextView mAccountTextView;
	private TextView mBalanceTextView;
	private Button mRechargeButton;
	private LinearLayout mRechargeRecordLayout;
	private LinearLayout mExpenseRecordLayout;
	private LinearLayout mInfoMgrLayout;
	private LinearLayout mLogoutLayout;
	private ImageView mIconImageView;

	private Dialog mProgressDialog;
	private ArrayAdapter mArrayAdapter;
	/**
	 * Built in initParam around the handler, so the logout reply reports back as a message.
	 */
	private KuaiWanAdapter adapter = null;
	private Toast toast;
	/**
	 * Acts only on the logout result and network-failure codes; other messages are ignored.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 8195) // logout result
			{
				LogoutAndLoginHard model = (LogoutAndLoginHard) msg.obj;
				handleLogoutAndLoginHard(model);

			}
			else if (msg.what == 4098) // network failure
			{
				handleNetConnectFail();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info_main_activity);
		initView();
		initParam();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Config.currentContext = PersonalInfoActivity.this;
	}

	private void initView()
	{
		mAccountTextView = (TextView) findViewById(R.id.personal_info_username);
		mBalanceTextView = (TextView) findViewById(R.id.personal_info_balance);
		mRechargeButton = (Button) findViewById(R.id.personal_info_recharge);
		mRechargeRecordLayout = (LinearLayout) findViewById(R.id.personal_info_recharge_item);
		mExpenseRecordLayout = (LinearLayout) findViewById(R.id.personal_info_expense_item);
		mInfoMgrLayout = (LinearLayout) findViewById(R.id.personal_info_mgr_item);
		mLogoutLayout = (LinearLayout) findViewById(R.id.personal_info_logout_item);
		mIconImageView = (ImageView) findViewById(R.id.personal_info_icon);

		mRechargeButton.setOnClickListener(this);
		mRechargeRecordLayout.setOnClickListener(this);
		mExpenseRecordLayout.setOnClickListener(this);
		mInfoMgrLayout.setOnClickListener(this);
		mLogoutLayout.setOnClickListener(this);

	}

	/**
	 * Reads TempConstants.personInfo without a check, so it expects the login screen to have set
	 * it before this screen is created.
	 */
	private void initParam()
	{
		adapter = new KuaiWanAdapter(handler);
		String balanceStr = getString(R.string.personal_info_balance);
		// The balance is wrapped in an orange font tag, put into the resource string's format
		// slot, and rendered as HTML; e.g. a balance of 25 shows 25 in that colour inside the
		// localized text.
		balanceStr = String.format(balanceStr, "<font color=\"#fcae0b\">" + TempConstants.personInfo.kuaibi + "</font>");
		mBalanceTextView.setText(Html.fromHtml(balanceStr));
		mAccountTextView.setText(TempConstants.personInfo.username);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The icon may be set twice: from the returned drawable when it is not null, and from the
		// callback when it delivers a non-null drawable. If both give null, the layout's own icon
		// stays.
		Drawable d = imageLoader.loadImage(0, TempConstants.personInfo.avatar_img, new ImageLoader.ImageLoaderCallbackListener()
		{
			public void loadImageCompleted(String imageUrl, Drawable imageDrawable)
			{
				if (imageDrawable != null)
				{
					mIconImageView.setImageDrawable(imageDrawable);
				}
			}
		});

		if (d != null)
		{
			mIconImageView.setImageDrawable(d);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.personal_info_recharge:
				recharge();
				break;
			case R.id.personal_info_recharge_item:
				toRechargeRecord();
				break;
			case R.id.personal_info_expense_item:
				toExcpenseRecord();
				break;
			case R.id.personal_info_mgr_item:
				toInfoMgr();
				break;
			case R.id.personal_info_logout_item:
				logout();
				break;
			default:
				break;
		}
	}

	private void recharge()
	{
		Intent intent = new Intent(PersonalInfoActivity.this, PersonalInfoMgrRechargeChooseActivity.class);
		startActivity(intent);
	}

	private void toRechargeRecord()
	{
		Intent intent = new Intent(PersonalInfoActivity.this, ChargeRecoderAcitiviy.class);
		startActivity(intent);
	}

	private void toExcpenseRecord()
	{
		Intent intent = new Intent(PersonalInfoActivity.this, ExpenseRecordActivity.class);
		startActivity(intent);
	}

	private void toInfoMgr()
	{
		Intent intent = new Intent(PersonalInfoActivity.this, PersonalInfoMgrActivity.class);
		startActivity(intent);
	}

	private void logout()
	{
		// Nothing is sent until the user confirms in the dialog.
		showLogoutDialog();
	}

	private void doLogout()
	{
		// The reply arrives as message 8195 and is handled by handleLogoutAndLoginHard.
		adapter.logoutAndLoginHard(TempConstants.personInfo.online_token);
		// Built on the parent's context because this screen runs embedded in PathActivity.
		mProgressDialog = CustomProgressDialogFactory.createLoadingDialog(getParent(), getString(R.string.personal_dialog_waitting_logout));
		mProgressDialog.show();
	}

	private void showLogoutDialog()
	{
		CharSequence msg = getString(R.string.personal_dialog_logout_content);
		// Built on the parent's context for the same reason as the progress dialog.
		SystemMsgDialog msgDialog = new SystemMsgDialog(getParent());
		msgDialog.setTitle(getString(R.string.personal_dialog_logout_title));
		msgDialog.setContent(msg);
		msgDialog.setPositiveButton(getString(R.string.ok), new SystemMsgDialog.OnDialogButtonClickListener()
		{
			@Override
			public void onClick(Dialog dialog, int whitch)
			{
				dialog.dismiss();
				doLogout();
			}
		});

		msgDialog.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener()
		{
			@Override
			public void onClick(Dialog dialog, int whitch)
			{
				dialog.dismiss();
			}
		});

		msgDialog.show();
	}

	/**
	 * On success it clears every login global that handleLogin set, keeps the reply in
	 * TempConstants.logoutAndLoginHard and swaps the parent back to the login screen. A failed
	 * reply only closes the progress dialog, so the user stays logged in.
	 */
	private void handleLogoutAndLoginHard(LogoutAndLoginHard obj)
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}

		if (obj.ok == true)
		{
			TempConstants.IS_LOGIN = false;
			TempConstants.personInfo = null;
			TempConstants.loginHardModel = null;
			TempConstants.logoutAndLoginHard = obj;

			Activity activity = getParent();
			// The type check means that outside PathActivity no switch happens, but the globals
			// are still cleared.
			if (activity instanceof PathActivity)
			{
				PathActivity parent = (PathActivity) activity;
				parent.toLoginRegistActivity();
			}

			showPromptDialog(R.string.personal_ok_logout);

		}
	}

	private void handleNetConnectFail()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		showPromptDialog(R.string.personal_error_network);
	}

	protected void showPromptDialog(int rid)
	{
		showPromptDialog(getResources().getString(rid));
	}

	/**
	 * Same mapping and single reused toast as the base class, posted through this activity's own
	 * handler with the 20 ms delay.
	 */
	protected void showPromptDialog(String str)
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
