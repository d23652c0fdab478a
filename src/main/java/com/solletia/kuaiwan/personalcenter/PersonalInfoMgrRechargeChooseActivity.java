/*
 * Offers two entries that each start a recharge activity, one by phone and one by Alipay. This
 * screen stays on the back stack, so Back from either returns to the choice.
 */
package com.solletia.kuaiwan.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solletia.kuaiwan.R;

public class PersonalInfoMgrRechargeChooseActivity extends PersonalBaseActivity implements View.OnClickListener {

	private LinearLayout mPhoneRechargeLayout;
	private LinearLayout mAlipayRechargeLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_info_recharge_activity);
		initView();
		initParam();
	}

	@Override
	protected void initView() {
		super.initView();
		mPhoneRechargeLayout = (LinearLayout) findViewById(R.id.personal_info_recharge_phone);
		mAlipayRechargeLayout = (LinearLayout) findViewById(R.id.personal_info_recharge_alipay);
		// Both entries share onClick, which dispatches on the view id; any other id is ignored.
		mPhoneRechargeLayout.setOnClickListener(this);
		mAlipayRechargeLayout.setOnClickListener(this);
 	}
	
	private void initParam() {
		// Reuses the info-management title string rather than a recharge-specific one.
		setPersonalHeaderTitle(R.string.personal_info_mgr);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.personal_info_recharge_phone:
			rechargeByPhone();
			break;
		case R.id.personal_info_recharge_alipay:
			rechargeByAlipay();
			break;
		default:
			break;
		}
	}
	
	private void rechargeByAlipay(){
		Intent it = new Intent(this, AlipayRechargeAcitiviy.class);
		startActivity(it);
	}
	
	private void rechargeByPhone(){
		Intent it = new Intent(this, PhoneRechargeAcitiviy.class);
		startActivity(it);
	}
	
}
