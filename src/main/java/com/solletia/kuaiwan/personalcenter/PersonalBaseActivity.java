/*
 * Base for personal-center screens that share a header with a title and a back arrow, plus the
 * same bottom toast prompt. Subclasses set their content view and then call initView, which binds
 * the header and makes the back arrow finish the screen; setPersonalHeaderTitle works only after
 * that call. On resume each screen also publishes itself as Config.currentContext.
 */
package com.solletia.kuaiwan.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.util.ErrorMsgUtil;

public abstract class PersonalBaseActivity extends Activity
{
	private TextView mTitleTextView;
	protected ImageView mBackImageView;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	

	@Override
  protected void onResume()
  {
	  super.onResume();
	  Config.currentContext = PersonalBaseActivity.this;
  }

	/**
	 * Needs the content view set first, since both header views are looked up in it.
	 */
	protected void initView()
	{
		mTitleTextView = (TextView) findViewById(R.id.personal_header_title);
		mBackImageView = (ImageView) findViewById(R.id.personal_header_back);
		mBackImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	protected void setPersonalHeaderTitle(int resId)
	{
		mTitleTextView.setText(resId);
	}

	protected void showPromptDialog(int rid)
	{
		showPromptDialog(getResources().getString(rid));
	}

	/**
	 * Known error codes are swapped for their mapped string resources, and a single toast is
	 * cancelled and reused so prompts replace each other. A new Handler on the calling thread
	 * delays the show by 20 ms, so the call is expected on a thread with a looper, such as the
	 * main thread.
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
		Handler handler = new Handler();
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
