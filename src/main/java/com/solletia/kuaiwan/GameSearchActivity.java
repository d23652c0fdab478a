/*
 * Hosts a search box above a content area that shows one of two embedded child activities: a
 * keyword cloud or a result list. Both are started through the local activity manager and swapped
 * by showActivity. Typing two or more characters asks KuaiWanAdapter for suggestions. The adapter
 * reports back through mHandler, which shows a suggestion list in place of the content area.
 * currentTab records which child is shown. Back and the microphone button return from results to
 * the keyword child, or finish from the keyword child. mNeedSuggest is shared with the keyword
 * child so that text set by code does not trigger a suggestion request.
 */
package com.solletia.kuaiwan;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solletia.kuaiwan.adapter.KuaiWanAdapter;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.store.KuaiWanDb;
import com.solletia.kuaiwan.ui.view.CustomAutoCompleteTextView;
import com.solletia.kuaiwan.ui.view.NAutoCompleteTextViewResultView;
import com.solletia.kuaiwan.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameSearchActivity extends ActivityGroup
{
	private CustomAutoCompleteTextView	inputKeyWordView;
	private Button						searchButton;
	private ImageView					microPhoneButton;
	private FrameLayout					contentLayout;
	private NAutoCompleteTextViewResultView	mNAutoCompleteTextViewResultView;

	/**
	 * Tab indices passed to showActivity(int, String); they are public so the keyword child can
	 * ask for the result tab.
	 */
	public static final int				TAB_GAME_SEARCH_RESULT	= 0;
	private static final int			VOICE_RECOGNITION_REQUEST_CODE = 2;
	public static final int				TAB_GAME_KEYWORD		= 1;

	/**
	 * IDs under which the local activity manager starts each child, one per tab.
	 */
	private static final String			STRING_GAME_SEARCH_RESULT	= "SEARCH_RESULT_ACTIVITY";
	private static final String			STRING_GAME_KEYWORD			= "KEYWORD_ACTIVITY";
	/**
	 * One static toast shared across instances and reused, so repeated empty searches restart a
	 * single message instead of stacking several.
	 */
	private static Toast				toast;

	/**
	 * Tab index last set by showActivity(int, String) or by onSelected; the private
	 * showActivity(String, Intent) overload leaves it unchanged.
	 */
	private int							currentTab;
	/**
	 * Clear icon shown at the right of the box while it holds two or more characters; onCreate
	 * sets its bounds once because setCompoundDrawables draws with the bounds already on the
	 * drawable.
	 */
	private Drawable					deleteKeyword;
	private KuaiWanAdapter				adapter;

	/**
	 * Set in onCreate to whether any installed activity answers the speech-recognition intent.
	 */
	private boolean						microphoneEnable = false;
	
	/**
	 * When false, the next text change of two or more characters skips the suggestion request and
	 * then resets this to true; it is cleared here and by the keyword child before they set text.
	 */
	public boolean mNeedSuggest = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gamesearch);

		// Views must be found before listeners are attached and before the first child is placed
		// into contentLayout.
		findViews();
		initValues();
		setListeners();

		// Starts on the keyword child, which also sets currentTab to TAB_GAME_KEYWORD.
		showActivity(TAB_GAME_KEYWORD, null);
		
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		LogUtil.i(getClass(), "onCreate", "size="+activities.size());
		if (activities.size() != 0) {
			microphoneEnable = true;
		} else {
			microphoneEnable = false;
		}

		deleteKeyword = getResources().getDrawable(R.drawable.ic_delete_keyword);
		deleteKeyword.setBounds(new Rect(0, 0, deleteKeyword.getIntrinsicWidth(),
				deleteKeyword.getIntrinsicHeight()));
		// The box starts without the clear icon; onTextChanged adds it once the text grows past
		// one character.
		inputKeyWordView.setCompoundDrawables(null, null, null, null);
		
		// The adapter posts its results to mHandler, so suggestions requested through
		// getSearchWords arrive in case 261.
		adapter = new KuaiWanAdapter(mHandler);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers with the application and becomes the current context while in the foreground;
		// onPause removes the registration.
		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.addActivity(this);
		
		Config.currentContext = this;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
		application.removeActivity(this);
	}

	private void findViews()
	{
		inputKeyWordView = (CustomAutoCompleteTextView) this.findViewById(R.id.edittext_keyword);
		searchButton = (Button) this.findViewById(R.id.button_search);
		microPhoneButton = (ImageView) this.findViewById(R.id.button_microphone);
		contentLayout = (FrameLayout) this.findViewById(R.id.layout_search_content);
		mNAutoCompleteTextViewResultView = (NAutoCompleteTextViewResultView)this.findViewById(R.id.autocomplete_result);
		mNAutoCompleteTextViewResultView.setAutoCompleteSelectedListener(new NAutoCompleteTextViewResultView.NAutoCompleteSelectedListener() {
			@Override
			public void onSelected(int pos, String text) {
				// Cleared before setText so the resulting text change does not request suggestions
				// for the chosen word.
				mNeedSuggest = false;
				// Captures what the user typed before it is replaced; it is sent as skeyword
				// alongside the chosen keyword and the suggestion position as a string.
				String skeyword = inputKeyWordView.getText()+"";
				inputKeyWordView.setText(text);
				inputKeyWordView.setSelection(text.length());
				hideResultList();
				Intent intent = new Intent(GameSearchActivity.this,
						GameSearchResultListActivity.class);
				intent.putExtra("keyword", text);
				intent.putExtra("skeyword", skeyword);
				intent.putExtra("suggest", pos+"");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputKeyWordView.getWindowToken(), 0);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Set here because the showActivity(String, Intent) overload called next does not
				// touch currentTab.
				currentTab = TAB_GAME_SEARCH_RESULT;
				showActivity(STRING_GAME_SEARCH_RESULT, intent);
			}
		});
	}

	private void initValues()
	{
		KuaiWanDb db = KuaiWanDb.getInstance(this);
		ArrayList<String> keywords = db.getLatestKeywords();
		Collections.reverse(keywords);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// suggestion words loaded
			case 261: {
				// The list is shown only when it is non-empty and the box still has text;
				// otherwise the content area stays visible. The posted runnable pauses 100 ms on
				// the handler's thread before filling the list.
				ArrayList<String> list = (ArrayList<String>) msg.obj;
				if (list.size() > 0 && inputKeyWordView.getText().length() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mNAutoCompleteTextViewResultView.addData(list);
							showResultList();
						}
					});
				} else {
					hideResultList();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * These two methods always switch between the suggestion list and the child content area,
	 * never showing both.
	 */
	private void showResultList() {
		mNAutoCompleteTextViewResultView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
	}

	private void hideResultList() {
		mNAutoCompleteTextViewResultView.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	private void setListeners()
	{
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String keyword = inputKeyWordView.getText().toString();
				// Blank or whitespace-only input shows a toast instead of searching.
				if (keyword == null || keyword.trim().length() == 0) {
					if (toast == null) {
						toast = Toast.makeText(GameSearchActivity.this, getString(R.string.keyword_cannot_null),
								Toast.LENGTH_SHORT);
					}
					// Cancels any toast already showing and shows it again 20 ms later, so each
					// tap restarts the message.
					toast.cancel();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							toast.show();
						}
					}, 20L);
				} else {
					hideResultList();
					showActivity(TAB_GAME_SEARCH_RESULT, keyword);
				}
			}
		});
		
		// From results, a click clears the box and shows the keyword child; from the keyword
		// child, it finishes the activity.
		microPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTab == TAB_GAME_SEARCH_RESULT) {
					inputKeyWordView.setText(null);
					showActivity(TAB_GAME_KEYWORD, null);

				} else {
					finish();
				}
			}
		});

		inputKeyWordView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Zero or one character counts as empty: the clear icon is removed, the view
				// returns to the keyword child if results were shown, and the suggestion list is
				// hidden.
				if (s == null || s.length() <= 1)
				{
					inputKeyWordView.setCompoundDrawables(null, null, null, null);
					if (currentTab == TAB_GAME_SEARCH_RESULT)
					{
						showActivity(TAB_GAME_KEYWORD, null);
					}
					hideResultList();
				}
				else
				{
					// Two or more characters show the clear icon, keep the cursor at the end and
					// request suggestions unless mNeedSuggest was cleared. Example: picking
					// suggestion abc clears the flag, setText fires this with length 3, the
					// request is skipped, and the flag is true again for the next edit.
					inputKeyWordView.setCompoundDrawables(null, null, deleteKeyword, null);
					inputKeyWordView.setSelection(s.length());
					if(mNeedSuggest) {
						getSearchWords(s.toString());
					}
					mNeedSuggest = true;
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		inputKeyWordView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Hit test for the clear icon. getLeft is added to the touch x before comparing it
				// with getRight. Example: with left 10, right 310, icon width 40 and right padding
				// 8, a touch at x 275 becomes 285, which lies within 270..302; y must also lie
				// inside the vertical padding.
				boolean isInner = false;
				Drawable drawableRight = inputKeyWordView.mDrawableRight;
				int x = (int) event.getX();
				int y = (int) event.getY();
				if(drawableRight != null)
				{
					Rect rect = drawableRight.getBounds();
					x += inputKeyWordView.getLeft();
					if (x >= (inputKeyWordView.getRight() - rect.width()) && x <= (inputKeyWordView.getRight() - inputKeyWordView
							.getPaddingRight()) && y >= inputKeyWordView.getPaddingTop() && y <= (inputKeyWordView.getHeight() - inputKeyWordView
							.getPaddingBottom()))
					{
						inputKeyWordView.setCompoundDrawables(null, null, null, null);
						inputKeyWordView.setText(null);
						
						// The touch is consumed only when leaving the result tab; otherwise
						// returning false lets the box handle it normally, even after clearing.
						if (currentTab == TAB_GAME_SEARCH_RESULT)
						{
							isInner = true;
							showActivity(TAB_GAME_KEYWORD, null);
							inputKeyWordView.setText(null);
						}
					}
				}
				
				return isInner;
			}
		});
	}
	
	/**
	 * 获取联想词
	 */
	private void getSearchWords(String keyword) {
		adapter.getSearchWords(keyword);
	}
	
	/**
	 * Maps a tab index to its child activity, records it in currentTab and shows it; only the two
	 * TAB constants are handled. The result tab also hides the keyboard, and the keyword becomes
	 * the keyword extra only when non-null.
	 */
	public void showActivity(int tabIndex, String keyword)
	{
		String strActivity = null;
		Intent intent = null;
		
		currentTab = tabIndex;
		switch (tabIndex)
		{
		case TAB_GAME_KEYWORD:
			strActivity = STRING_GAME_KEYWORD;
			intent = new Intent(GameSearchActivity.this, GameSearchKeyWordActivity.class);
			break;
		
		case TAB_GAME_SEARCH_RESULT:
			strActivity = STRING_GAME_SEARCH_RESULT;
			intent = new Intent(GameSearchActivity.this, GameSearchResultListActivity.class);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputKeyWordView.getWindowToken(), 0);
			break;
		}

		if (keyword != null)
		{
			intent.putExtra("keyword", keyword);
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		showActivity(strActivity, intent);
	}

	/**
	 * Replaces the child view in contentLayout with the decor view of the named child and gives it
	 * focus; callers must set currentTab themselves.
	 */
	private void showActivity(String activityName, Intent intent)
	{
		// Removing first keeps a single child view in the container.
		contentLayout.removeAllViews();

		Window window = getLocalActivityManager().startActivity(activityName, intent);
		View view = window.getDecorView();
		view.setFocusable(true);
		view.requestFocus();

		contentLayout.addView(view);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back on results clears the box, returns to the keyword child and consumes the key; back
		// elsewhere finishes and returns false. Other keys return false without reaching super.
		boolean consumed = false;
		LogUtil.i(this.getClass(), "onKeyDown", "onKeyDown : currentTab=" + currentTab);
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (currentTab == TAB_GAME_SEARCH_RESULT)
			{
				inputKeyWordView.setText(null);
				showActivity(TAB_GAME_KEYWORD, null);
				consumed = true;
			}
			else
			{
				finish();
				consumed = false;
			}
		}
		return consumed;
	}

	/**
	 * Lets the keyword child write a chosen keyword into the box.
	 */
	public TextView getInputKeyWordView()
	{
		return inputKeyWordView;
	}
	
	
	
	private void startVoiceRecognitionActivity() {
		// Requests free-form recognition with a prompt; onActivityResult picks up the reply by
		// matching VOICE_RECOGNITION_REQUEST_CODE.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.microphone_text));

		// Start the Activity
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {

			// If Voice recognition is successful then it returns RESULT_OK
			if (resultCode == RESULT_OK) {

				// Every recognized phrase is offered in a dialog; choosing a non-empty one fills
				// the box and opens the result tab with it.
				ArrayList<String> matchedStrings = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				for (String keyword : matchedStrings) {
					LogUtil.i(this.getClass(), "onActivityResult", "keyword="+keyword);
				}
				CharSequence [] tempArray = new CharSequence[matchedStrings.size()];
				final CharSequence [] items = matchedStrings.toArray(tempArray);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.select_keyword));
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	String keyword = items[item].toString();
				    	if (keyword != null && !keyword.equals("")) {
				    		inputKeyWordView.setText(keyword);
				    		showActivity(TAB_GAME_SEARCH_RESULT, keyword);
				    	}
				    	
				        dialog.dismiss();
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		// Called for every request code, so replies not handled here still reach the superclass.
		super.onActivityResult(requestCode, resultCode, data);

	}

}
