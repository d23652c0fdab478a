/*
 * Shows a static about screen where both buttons just close it. While the screen is visible, it
 * registers itself in the application's activity list and as Config.currentContext, and it reports
 * resume and pause to MobclickAgent.
 */
package com.solletia.kuaiwan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mobclick.android.MobclickAgent;
import com.solletia.kuaiwan.constants.Config;

public class AboutActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_about);
		// Set here and again in onResume, so coming back to this screen makes it current again.
		Config.currentContext = this;
		findViewById(R.id.btn_ok_about).setOnClickListener(this);
		findViewById(R.id.btn_back_about).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		KuaiWanApplication ctx = (KuaiWanApplication) getApplicationContext();
		ctx.addActivity(this);
		Config.currentContext = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		KuaiWanApplication ctx = (KuaiWanApplication) getApplicationContext();
		ctx.removeActivity(this);
	}
}
