/*
 * Keeps one device identifier, registers a new random one with a remote endpoint when none is
 * stored, then drives the ChinaNetWifi SDK through member registration, package ordering and
 * connection. The identifier lives in the static cnWifiUUID and is saved to the "cnwifi"
 * preferences and to a file. MemberOrderManager holds the registered and ordered flags, so every
 * entry point resumes at the first step not yet recorded, and each step's success callback starts
 * the next one. SDK callbacks post dialog codes to mHandler, which runs showWifiDialog. WifiStatus
 * and wifi_byte_total are shared between the connect-success and disconnect paths to measure
 * traffic for each session.
 */
package com.solletia.kuaiwan;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dallario.wifi.ChinaNetWifi;
import com.dallario.wifi.IChinaNetWifiCallback;
import com.dallario.wifi.ILogger;
import com.dallario.wifi.IMemberOrderPackageCallback;
import com.dallario.wifi.IMemberRegisterCallback;
import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.ui.view.SystemMsgDialog;
import com.solletia.kuaiwan.utils.LogUtil;
import com.solletia.kuaiwan.utils.MCrypt;
import com.solletia.kuaiwan.utils.MemberOrderManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

import net.tsz.afinal.FinalHttp;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BindWifiSdkActivityGroup extends ActivityGroup implements IChinaNetWifiCallback {
	
	/**
	 * Static, so the value outlives a single instance; an empty string means no identifier yet,
	 * which the prompt's connect button checks before anything else.
	 */
	public static String cnWifiUUID = "";	// 绑定的 UUID
	/**
	 * Passed to every SDK call here: onResume, connect, disconnect, register and order.
	 */
	private static String CLIENT_PASSWORD = "YOUR_CLIENT_PASSWORD";
	private SystemMsgDialog dlg_wifi_connect;
	/**
	 * Millisecond timestamp that chinaNetFound compares against; it starts at 0, so the first
	 * prompt always passes the one-minute check.
	 */
	private long lastConnectHintShowTime;// 上次连接提示的显示时间
	/**
	 * File copy of the identifier, read back only when the preferences hold none.
	 */
	private String SDCARDFILENAME = Config.SDCARD_PATH_KUAIWAN + "cnwificonfig.dat";
	private String url = "http://wifi.mobile.example:8900/interface/?cmd=buildkey";
	private boolean isBreakConnect = false;		// 是否已经手动断开连接
	/**
	 * Holds the device-wide received plus sent byte count taken when a session connects, then is
	 * replaced by the difference when it ends.
	 */
	private long wifi_byte_total = 0;	
	/**
	 * Counts presses of the prompt's cancel button; once it reaches 2, chinaNetFound stops
	 * prompting.
	 */
	private int clickCancelCount = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChinaNetWifi.getInstance().isSmsValidationNeeded = false;
		ChinaNetWifi.getInstance().isAutoConnectWhenRecovery = false;
		createDialogView();								// 创建DialogView
		// 绑定UUID
		bindChinaNetWifiUUID(false);
	}
	

	void createDialogView(){
		
	}

	/**
	* 绑定UUID
	*/
	public void bindChinaNetWifiUUID(boolean isConnect){
		// Lookup order is preferences first, then the file; an empty string from either counts as
		// missing.
		SharedPreferences sp = getSharedPreferences("cnwifi", 0);
		String uuid = sp.getString("uuid", null);
		if(uuid == null || uuid.equals("")){
			uuid = readUUIDToSdcard();
		}
		// Still missing, so a new identifier is registered on a worker thread; isConnect is
		// carried along so the chain can continue once registration succeeds.
		if(uuid == null || uuid.equals("")){
			// 注册UUID
			requestKBRegister(isConnect);
		} else {
			cnWifiUUID =  uuid;
			// The flags pick the next step: registered and ordered connects, registered only
			// orders, and neither registers, whose callback then orders and connects.
			if(isConnect){
				// 立即订购该UUID
				if(MemberOrderManager.getInstance().isRegistered(BindWifiSdkActivityGroup.this, cnWifiUUID)) {	// 如果已注册,则检查是否订购
					// 检查是否已经订购
					if(MemberOrderManager.getInstance().isOrdered(BindWifiSdkActivityGroup.this, cnWifiUUID)) {	// 如果已订购，尝试连接
						connect(cnWifiUUID);
					} else {		// 订购会员包
						orderToCNWifi(cnWifiUUID);
					}
				} else {
					// 注册会员
					registerCNWifi(cnWifiUUID); 
				}
			}
		}
	}	
	
	protected void onPause() {
		super.onPause();
		LogUtil.e("aa", "pause");
		ChinaNetWifi.getInstance().onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After disconnecting and destroying the SDK, type 5 saves the session's traffic if the
		// status was connected and resets the status; type 5 never shows a dialog.
		ChinaNetWifi.getInstance().disconnect(CLIENT_PASSWORD);
		ChinaNetWifi.getInstance().destroy();
		showWifiDialog(DLG_TYPE_5);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.e("aa", "resume");
		// Registers this activity as the IChinaNetWifiCallback and routes the SDK's log lines to
		// LogUtil; onPause is the matching call.
		ChinaNetWifi.getInstance().onResume(this, this, CLIENT_PASSWORD, new ILogger() {
			@Override
			public void log(String info) {
				// 输出SDK内部的Log日志
				LogUtil.e("aa", "" + info);
			}
		}); 
	}
	
	/**
	* 注册UUID
	*/
		@SuppressWarnings("unused")
		private void requestKBRegister(final boolean isConnect) {
			// HttpPostData blocks, so it runs off the main thread; the follow-up register, order
			// or connect calls are also made from this thread.
			new Thread(new Runnable()
			{
				@Override
				public void run() {
					FinalHttp fh = new FinalHttp();
					// A fresh random UUID with its hyphens removed, leaving 32 hex characters.
					String u = UUID.randomUUID().toString().replaceAll("-", "");
					String result = HttpPostData(u);
					if(result != null){
						try {
							JSONObject j = new JSONObject(result);
							// The identifier is stored only when the reply is JSON with "ok" true.
							// A null result, a non-JSON reply or a false "ok" leaves cnWifiUUID
							// empty, so the next bind retries with a new random value.
							if(j.optBoolean("ok")){
								// 在本地存储该UUID
								writeUUID(u);
								cnWifiUUID =  u;
								if(isConnect){
									// 立即订购该UUID
									if(MemberOrderManager.getInstance().isRegistered(BindWifiSdkActivityGroup.this, cnWifiUUID)) {	// 如果已注册,则检查是否订购
										// 检查是否已经订购
										if(MemberOrderManager.getInstance().isOrdered(BindWifiSdkActivityGroup.this, cnWifiUUID)) {	// 如果已订购，尝试连接
											connect(cnWifiUUID);
										} else {		// 订购会员包
											orderToCNWifi(cnWifiUUID);
										}
									} else {
										// 注册会员
										registerCNWifi(cnWifiUUID); 
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		
		// 从SD卡读取当前设备的UUID
		private String readUUIDToSdcard() {  
		    // Returns "" rather than null when the file is absent or reading fails; callers treat
		    // both as missing.
		    String res = "";
		    File file = new File(SDCARDFILENAME);
		    if(file.exists()){
	            try {  
	                FileInputStream fin = new FileInputStream(SDCARDFILENAME);  
		            int length = fin.available();  
		            byte [] buffer = new byte[length];  
		            fin.read(buffer);
		            res = EncodingUtils.getString(buffer, "UTF-8");
		            fin.close();  
		        } catch(Exception e){  
		            e.printStackTrace();  
		        }
		    }		    
		    return res;  
		}
		
		// 保存当前UUID
		private void writeUUID(String uuid){
			// 保存到sharedpreferences
			SharedPreferences sp = getSharedPreferences("cnwifi", 0);
			// The identifier is written to both stores, so either can restore it later.
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("uuid", uuid);
			edit.commit();
			// 保存到sdcard
			try {  
				// The directory must exist before the file can be created in it.
				File file = new File(Config.SDCARD_PATH_KUAIWAN);
			    if(!file.exists()){
			    	file.mkdirs();
			    }
	            File file1 = new File(SDCARDFILENAME);
	            // Any earlier file is removed, so the file holds only the new identifier.
	            if(file1.exists()){
	            	file1.delete();
	            }
	            file1.createNewFile();
	            FileOutputStream fout = new FileOutputStream(file1);  
	            byte [] bytes = uuid.getBytes();  
	            fout.write(bytes);  
	            fout.close();  
            } catch(Exception e){  
                e.printStackTrace();  
            } 
		}
		
		/**
		 * 订购CNWifi
		 */
		void orderToCNWifi(final String id) {
			// Already ordered and newly ordered are handled the same way: both record the ordered
			// flag and the last member id, then connect. A failure only shows a toast and leaves
			// the flags unchanged, so the next attempt retries the order.
			ChinaNetWifi.getInstance().dkf_memberOrderPackage(id, CLIENT_PASSWORD, new IMemberOrderPackageCallback() {

				@Override
				public void orderedAlready() {
					LogUtil.e("aa", "会员：" + id + "已经订购过！");
					MemberOrderManager.getInstance().markOrdered(BindWifiSdkActivityGroup.this, id, true);
					MemberOrderManager.getInstance().storeLastMemberId(BindWifiSdkActivityGroup.this, id);
					connect(id);
				}

				@Override
				public void onSuccess() {
					LogUtil.e("aa", "会员：" + id + "订购成功！");
					MemberOrderManager.getInstance().markOrdered(BindWifiSdkActivityGroup.this, id, true);
					MemberOrderManager.getInstance().storeLastMemberId(BindWifiSdkActivityGroup.this, id);
					connect(id);
				}

				@Override
				public void onFail(String message) {
					LogUtil.e("aa", "会员：" + id + "订购失败！" + message);
					showToast("连接失败");
				}
				
			});
		}
		
		/**
		 * 注册CNWifi会员
		 */
		void registerCNWifi(final String id) {

			// Success and already-registered both record the registered flag and the last member
			// id, then move on to ordering. A failure only shows a toast.
			ChinaNetWifi.getInstance().dkf_memberRegister(id, "", CLIENT_PASSWORD, new IMemberRegisterCallback() {

				@Override
				public void onSuccess() {
					LogUtil.e("aa", "会员：" + id + "注册成功！");
					MemberOrderManager.getInstance().markRegistered(BindWifiSdkActivityGroup.this, id, true);
					MemberOrderManager.getInstance().storeLastMemberId(BindWifiSdkActivityGroup.this, id);
					orderToCNWifi(id);
				}

				@Override
				public void onRegisterAlready() {
					LogUtil.e("aa", "会员：" + id + "已经注册过！");
					MemberOrderManager.getInstance().markRegistered(BindWifiSdkActivityGroup.this, id, true);
					MemberOrderManager.getInstance().storeLastMemberId(BindWifiSdkActivityGroup.this, id);
					orderToCNWifi(id);
				}

				@Override
				public void onFail(String message) {
					LogUtil.e("aa", "会员：" + id + "注册失败！" + message);
					showToast("连接失败");
				}
				
			});
		}
		
		void showToast(final String message) {
			// These calls can come from the registration worker thread or from SDK callbacks, so
			// the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BindWifiSdkActivityGroup.this, message, Toast.LENGTH_SHORT).show();
						}
					});
		}
		
		/**
		 * The body is the JSON object {"u": id} encrypted by MCrypt and sent as a string entity.
		 * The method returns the response body only on status 200; any other status or any
		 * exception yields null, which requestKBRegister treats as failure.
		 */
		private String HttpPostData(String u){
			   try {
				 HttpClient httpclient = new DefaultHttpClient(); 
				 HttpPost post = new HttpPost(url); 
				 
				 post.addHeader("Content-Type", "application/json;charset=utf-8");
				 JSONObject obj = new JSONObject();
				 obj.put("u", u);
				 String p = null;
				 try {
					 p = MCrypt.encrypt(obj.toString(), "YOUR_AES_KEY_16B", "YOUR_AES_KEY_16B");
				} catch (Exception e) {
					e.printStackTrace();
				}
				 StringEntity  s = new  StringEntity(p);
				 post.setEntity(s);
				 HttpResponse response = httpclient.execute(post);  
				   if (response.getStatusLine().getStatusCode() == 200) {  
					   String result = EntityUtils.toString(response.getEntity()); 
					   return result; 
				   }  
			   } catch (ClientProtocolException e) {

			   } catch (IOException e) {

			   } catch (Exception e) {

			   }
			return null;  
		}
		
		@Override
		public void airplaneModeDetected() {
		}
		
		@Override
		public void chinaNetFound() {
			LogUtil.e("aa", "chinaNetFound");
			// A prompt is considered when there is no dialog, the current dialog is hidden, or the
			// status is unconnected.
			if (dlg_wifi_connect == null || !dlg_wifi_connect.isShowing() ||  WifiStatus == WIFI_STATUS_UNCONECT) {
				// 一分钟连接提示一次，并且如果用户点击取消按钮两次以上 就不再提示
				long now = System.currentTimeMillis();
				// Example: with the last prompt at t=100000 ms, a detection at 130000 ms is
				// skipped and one at 160000 ms prompts. After two cancels, no detection prompts
				// again.
				if(clickCancelCount < 2 && now - lastConnectHintShowTime >= 60 * 1000){
					lastConnectHintShowTime = now;
					// Sent through mHandler so the dialog is built on the main thread.
					mHandler.sendEmptyMessage(DLG_TYPE_1);
				}
			}
		}
		
		@Override
		public boolean isAutoScanEnabled() {		
			return true;
		}
		
		@Override
		public boolean isGoOn() {
			// Code 6 matches no case in mHandler, and the method always returns false.
			Message msg = mHandler.obtainMessage();
			msg.what = 6;
			msg.obj = "isGoOn";
			msg.sendToTarget();
			return false;
		}
		
		@Override
		public void onConnectError(int errCode) {
			// Code 6 shows a toast and marks the status unconnected. Code 20 shows the SDK's
			// message for that code and leaves the status unchanged. Any other code shows the
			// failure dialog and marks the status unconnected.
			if(errCode == 6){
				showToast("当前环境下没有搜索到可用的wifi");
				WifiStatus = WIFI_STATUS_UNCONECT;
			} else if(errCode == 20){
				showToast(ChinaNetWifi.getInstance().codeMessage(errCode));
			} else {
				mHandler.sendEmptyMessage(DLG_TYPE_3);
				WifiStatus = WIFI_STATUS_UNCONECT;
			}
		}
		
		@Override
		public void onConnectProgress(int value, String message) {
			
		}
		
		@Override
		public void onConnectSuccess() {
			mHandler.sendEmptyMessage(DLG_TYPE_4);
		}
		
		@Override
		public void onConnected(long remainMinutes) {
			// When fewer than 2 minutes remain, a new connect is requested with the stored
			// identifier.
			if (remainMinutes < 2) {
				connect(cnWifiUUID);
			}
		}
		
		@Override
		public void onDisconnectError(String message) {
			
		}
		
		@Override
		public void onDisconnectSuccess() {
			// Both disconnect paths go through type 5, which saves the session's traffic.
			isBreakConnect = true;
			mHandler.sendEmptyMessage(DLG_TYPE_5);
		}
		
		@Override
		public void onDisconnectUnexpectedly() {
			isBreakConnect = true;
			mHandler.sendEmptyMessage(DLG_TYPE_5);
		}
		
		@Override
		public void onOpenCardFailByWhite(int code) {
			ChinaNetWifi.getInstance().reConnectByGprs();
		}
		
		private void connect(String uuid){	
			// The status is set to connecting before the SDK call; it becomes connected only when
			// showWifiDialog handles type 4.
			WifiStatus = WIFI_STATUS_CONNECTING;
			ChinaNetWifi.getInstance().connect(2, CLIENT_PASSWORD, uuid);
		}
		
		/**
		 * Created during construction on the main thread, so handleMessage runs there. Type 2 and
		 * unknown codes do nothing.
		 */
		Handler mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DLG_TYPE_1:
					showWifiDialog(DLG_TYPE_1);
					break;
				case DLG_TYPE_2:

					break;
				case DLG_TYPE_3:
					showWifiDialog(DLG_TYPE_3);
					break;
				case DLG_TYPE_4:
					showWifiDialog(DLG_TYPE_4);
					break;
				case DLG_TYPE_5:
					showWifiDialog(DLG_TYPE_5);
					break;
				}
			};
		};

		protected static final int WIFI_STATUS_UNCONECT = 1;
		protected static final int WIFI_STATUS_CONNECTED = 2;
		protected static final int WIFI_STATUS_CONNECTING = 3;
		
		protected int WifiStatus = WIFI_STATUS_UNCONECT;
		
		private final int DLG_TYPE_1 = 1;
		private final int DLG_TYPE_2 = 2;
		private final int DLG_TYPE_3 = 3;
		private final int DLG_TYPE_4 = 4;
		private final int DLG_TYPE_5 = 5;
		
		/** 探测到wifi */
		public static final int FOUNDWIFI = 0x1;
		
		/**
		 * Each call builds a new dialog and replaces dlg_wifi_connect. Type 5 only settles the
		 * traffic and status and returns. Every other type is shown only if content was set.
		 */
		public void showWifiDialog(int type) {
			dlg_wifi_connect = new SystemMsgDialog(BindWifiSdkActivityGroup.this);
			dlg_wifi_connect.setTitle(getString(R.string.kwalert));
			if(type == DLG_TYPE_1){
				dlg_wifi_connect.setContent(getString(R.string.first_conn_msg));
				dlg_wifi_connect.setNegativeButton(getString(R.string.cancel), new SystemMsgDialog.OnDialogButtonClickListener() {
					@Override
					public void onClick(Dialog dialog, int whitch) {
						dialog.dismiss();
						clickCancelCount++;
					}
				});
				dlg_wifi_connect.setPositiveButton(getString(R.string.connection), new SystemMsgDialog.OnDialogButtonClickListener() {
					@Override
					public void onClick(Dialog dialog, int whitch) {
						dialog.dismiss();
						// 尝试重新获取UUID
						if(cnWifiUUID == null || cnWifiUUID.equals("")){
							// the bind connects by itself once the UUID is there
							bindChinaNetWifiUUID(true);
							return;
						}
						// 尝试连接
						if(MemberOrderManager.getInstance().isRegistered(BindWifiSdkActivityGroup.this, cnWifiUUID)
								&& MemberOrderManager.getInstance().isOrdered(BindWifiSdkActivityGroup.this, cnWifiUUID)){
							connect(cnWifiUUID);
						} else if(MemberOrderManager.getInstance().isRegistered(BindWifiSdkActivityGroup.this, cnWifiUUID)
								&& !MemberOrderManager.getInstance().isOrdered(BindWifiSdkActivityGroup.this, cnWifiUUID)){
							orderToCNWifi(cnWifiUUID);
						} else {
							registerCNWifi(cnWifiUUID);
						}
					}
				});
			} else if(type == DLG_TYPE_3){
				dlg_wifi_connect.mbisShow = false;
				dlg_wifi_connect.setContent(getString(R.string.connect_fail_msg));
				dlg_wifi_connect.setPositiveButton(getString(R.string.iknow), new SystemMsgDialog.OnDialogButtonClickListener() {
					@Override
					public void onClick(Dialog dialog, int whitch) {
						dialog.dismiss();
					}
				});
			} else if (type == DLG_TYPE_4) {
				// On the first success of a session, this records the byte-counter baseline and
				// reports the traffic saved from the previous session. A repeated type 4 while
				// connected sets no content and keeps the baseline.
				if (WifiStatus != WIFI_STATUS_CONNECTED) {
					dlg_wifi_connect.mbisShow = false;
					wifi_byte_total = TrafficStats.getTotalRxBytes() + 
							TrafficStats.getTotalTxBytes(); 
					SharedPreferences sp = getSharedPreferences("wificonfig", 0);
							long dataSize = sp.getLong("dataSize", 0);
							if (dataSize == 0) {
								dlg_wifi_connect.setContent(getString(R.string.connect_success));
							} else {
								// Example: a dataSize of 52428800 bytes gives b2Mb "50" and
								// b2Money "5".
								String message = "网络连接成功,上一次快玩共为您提供" + b2Mb(dataSize) + "M免费流量,合计" + b2Money(dataSize) + "元";
								dlg_wifi_connect.setContent(message);
								
							}
				}
				dlg_wifi_connect.setPositiveButton(getString(R.string.iknow), new SystemMsgDialog.OnDialogButtonClickListener() {
					@Override
					public void onClick(Dialog dialog, int whitch) {
						dialog.dismiss();
					}
				});
				WifiStatus = WIFI_STATUS_CONNECTED;
			} else if (type == DLG_TYPE_5) {
				if (WifiStatus == WIFI_STATUS_CONNECTED) {
					// Bytes since the baseline, counted across all interfaces. Example: a baseline
					// of 10000000 and a current count of 15242880 stores 5242880, which the next
					// success reports as "5" MB and "0.5".
					wifi_byte_total = TrafficStats.getTotalRxBytes() + 
							TrafficStats.getTotalTxBytes() - wifi_byte_total; 
					//存储流量到本地
					SharedPreferences sp = getSharedPreferences("wificonfig", 0);
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("dataSize", wifi_byte_total);
					edit.commit();
				}
				// Returning here skips the show step, so type 5 never displays anything.
				WifiStatus = WIFI_STATUS_UNCONECT;
				return;
			}
				// Only a dialog with non-empty content is shown.
				if (dlg_wifi_connect.getContent() != null && !dlg_wifi_connect.getContent().toString().equals("")) {
					dlg_wifi_connect.show();
				}
		}
		
		//转化成MB
		public String b2Mb (long datasize) {
		    	// Anything under 1 MB is reported as "1"; otherwise one decimal is kept. For
		    	// example, 1572864 bytes gives "1.5", and exactly 2 MB gives "2" because "#.#"
		    	// drops a trailing zero.
		    	double datamb = datasize / 1024.0 / 1024.0;
		    	if (datamb < 1) { return "1";
		    	} else {
		    		DecimalFormat df = new DecimalFormat("#.#");
		    		return df.format(datamb);
		    	}
		}
		// 转成钱
		public String b2Money (long datasize) {
			// Each 10 MB counts as one unit, with a minimum of "0.1". For example, 52428800 bytes
			// gives 5.0, shown as "5", and 524288 bytes gives 0.05, shown as "0.1".
			double money = datasize / 1024.0 / 1024.0 / 10;
	    	if (money < 0.1) {
	    		return "0.1";
	    	} else {
	    		DecimalFormat df = new DecimalFormat("#.#");
	    		return df.format(money);
	    	}
		}
}
