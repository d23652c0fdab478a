/*
 * Forwards the string "content" extra of a broadcast to the stats endpoint as a signed POST.
 * Broadcasts without that extra are ignored. The post runs on a new thread because onReceive runs
 * on the main thread, where Android forbids network I/O.
 */
package com.solletia.kuaiwan.flash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.util.EncrypteDecrypteUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class FpsStatisticReceiver extends BroadcastReceiver {
	private static final String ACTION_STRING = "com.solletia.kuaiwan.flash.FpsStatisticReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String content = intent.getStringExtra("content");
		if (content == null) {
			return;
		}
		 new Thread(new Runnable() {
			
			@Override
			public void run() {
				executeHttpPost(content);
			}
		}).start();;
	}
	private  void executeHttpPost(String result) {
		String urlString = "http://stats.gamehub.example/doc/";
		HttpPost httpPost = new HttpPost(urlString);

		httpPost.addHeader("X-Qvod-Kuaiwan-App", "AndroidKuaiwan");
		httpPost.addHeader("X-Qvod-Kuaiwan-Version", "v" + Config.VERSION_NAME);
		// The signature is computed over the same result string that becomes the body, so body and
		// header must come from one value; getBytes below uses the platform default charset.
		httpPost.addHeader("X-Qvod-Kuaiwan-Sign",
				EncrypteDecrypteUtil.enrypteX_Qvod_Kuaiwan_Sign(result));

		ByteArrayEntity byteArrayEntity = new ByteArrayEntity(result.getBytes());
		try {
			httpPost.setEntity(byteArrayEntity);
			new DefaultHttpClient().execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
