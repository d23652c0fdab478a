/*
 * A full-screen screen that downloads the DownloadApp passed in its intent and shows progress,
 * handing the finished task to the subclass's startGame. A main-thread Handler drives two loops:
 * MSG_RETRY re-attempts startDownload every 500 ms until DownloadTaskManager is initialised, and
 * MSG_QUERY polls progress every second while the activity is resumed.
 */
package com.solletia.kuaiwan.flash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solletia.kuaiwan.KuaiWanApplication;
import com.solletia.kuaiwan.R;
import com.solletia.kuaiwan.components.DownloadService;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.data.DownloadApp;
import com.solletia.player.util.DownloadTaskManager;

abstract public class GameLauncherBaseActivity  extends Activity {

	protected abstract void startGame(DownloadApp app);
	
	private final static int MSG_QUERY = 0;
	private final static int MSG_RETRY = 1;
	private TextView mRateTextView;
	private RelativeLayout mLayout;
	private ProgressBar mProgressBar;
	/**
	 * MSG_QUERY reschedules itself after each poll, so the loop ends only when onPause removes the
	 * pending query.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what == MSG_QUERY) {
				queryProgress();
				sendEmptyMessageDelayed(MSG_QUERY, 1000);
			} else if(msg.what == MSG_RETRY) {
				 startDownload();
			}
		}
	};
	
	
	private DownloadApp mDownloadApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		setContentView(R.layout.layout_flash_launcher);
		
		initView();
		 
		Intent intent = getIntent();
		// Reads the extra that FlashUtils.startFlashLauncherActivity puts under the same key.
		mDownloadApp = (DownloadApp) intent.getSerializableExtra("downloadApp");
		startDownload();
	}
	private void  startDownload() {
		DownloadTaskManager.getInstance();
		if(DownloadTaskManager.IS_INIT) {
			KuaiWanApplication application = (KuaiWanApplication)getApplicationContext();
			DownloadService downloadService = application.getDownloadService();
			downloadService.startDownload(mDownloadApp, new DownloadService.AppDownloadCallBackListener() {
				
				@Override
				public void appStateChanged(String downloadUrl, int state) {
					
				}
			},false);
		} else {
			mHandler.sendEmptyMessageDelayed(MSG_RETRY, 500);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Polling starts one second after resume and is cancelled in onPause, so progress is never
		// queried while the activity is paused.
		mHandler.sendEmptyMessageDelayed(MSG_QUERY, 1000);
		Config.currentContext = this;
	}
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeMessages(MSG_QUERY);
	}
	
	private void initView() {
		mRateTextView = (TextView)findViewById(R.id.flash_launcher_rate);
		mLayout = (RelativeLayout)findViewById(R.id.flash_launcher_layout);
		mProgressBar = (ProgressBar)findViewById(R.id.flash_launcher_progressbar);
	}
	
	private void queryProgress(){
		 try {
                 DownloadApp app = DownloadTaskManager.getInstance().queryTask(mDownloadApp.hash);
                 app.appId = mDownloadApp.appId;
                 // The percentage is currentSize*100/totalSize with the fraction dropped; for
                 // example, 350 of 1000 gives 35. Any exception, such as finding no task for the
                 // hash, is logged and the next tick tries again.
                 int rate = (int) (app.currentSize*100/app.totalSize);
                 mProgressBar.setProgress(rate);
        		mRateTextView.setText(rate + "%");
        		
        		// Nothing here stops the poll, so startGame is called again on each later tick
        		// while the activity stays resumed.
        		if(app.currentSize >= app.totalSize) {
        			startGame(app);
        		}
         }catch(Exception e) {
                 e.printStackTrace();
         } 
	}
}
