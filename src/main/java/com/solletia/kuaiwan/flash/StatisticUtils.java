/*
 * Sends a statistics JSON string as an HTTP POST with a signature header, without blocking the
 * caller.
 */
package com.solletia.kuaiwan.flash;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.personalcenter.util.EncrypteDecrypteUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatisticUtils {

	/**
	 * Posts a statistics document on a background thread.
	 */
	public static void executeHttpPost(final String result) {

		// Each call starts a new thread; the caller gets no result back, and the response is never
		// read.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlString = "http://stats.example/doc/";
				HttpPost httpRequest = new HttpPost(urlString);
				httpRequest.addHeader("X-Qvod-Kuaiwan-App", "AndroidKuaiwan");
				httpRequest.addHeader("X-Qvod-Kuaiwan-Version", "v" + Config.VERSION_NAME);
				// The signature is computed over the exact string sent as the body.
				String sign = EncrypteDecrypteUtil
						.enrypteX_Qvod_Kuaiwan_Sign(result);
				httpRequest.addHeader("X-Qvod-Kuaiwan-Sign", sign);
				// 设置请求的实体类，父类为HttpEntity
				ByteArrayEntity entity = new ByteArrayEntity(result.getBytes());
				HttpClient httpClient;

				// Failures are only printed, and nothing is retried.
				try {
					httpRequest.setEntity(entity);

					httpClient = new DefaultHttpClient();
					httpClient.execute(httpRequest);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
