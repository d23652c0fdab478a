/*
 * Hosts the personal-center area as an activity group that embeds one child screen at a time in a
 * frame layout: the profile screen when TempConstants.IS_LOGIN is true, otherwise the login and
 * registration screen. The choice is remade on each resume, and the children call the two public
 * switch methods directly after login or logout.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.model.TempConstants;

public class PathActivity extends ActivityGroup
{
	private FrameLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_personal_path_activity);

		initView();
	}

	private void initView()
	{
		contentLayout = (FrameLayout) findViewById(R.id.layout_search_content);

		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (TempConstants.IS_LOGIN == true)
		{
			toPersonalInfoActivity();
		}
		else
		{
			toLoginRegistActivity();
		}

		Config.currentContext = PathActivity.this;
	}

	
	public void toLoginRegistActivity()
	{
		Intent intent = new Intent(this, LoginRegistActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP keeps LocalActivityManager from simply reusing a child already
		// running under this id.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showActivity("LoginRegistActivity",intent);
		contentLayout.setVisibility(View.VISIBLE);
	}

	public void toPersonalInfoActivity()
	{
		Intent intent = new Intent(this, PersonalInfoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showActivity("PersonalInfoActivity",intent);
		contentLayout.setVisibility(View.VISIBLE);
	}

	private void showActivity(String id, Intent intent)
	{
		// The previous child's view is removed first, so only one screen is attached at a time.
		contentLayout.removeAllViews();
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		contentLayout.addView(view);
	}

}
