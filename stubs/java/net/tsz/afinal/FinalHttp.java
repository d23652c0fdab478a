package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the afinal library's HTTP client: GET, POST of form fields and download to a
 * file, each run on a background thread, with the callbacks delivered on the main thread.
 */
public class FinalHttp {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final int TIMEOUT = 15000;

	private final Handler main = new Handler(Looper.getMainLooper());

	public <T> void get(final String url, final AjaxCallBack<T> callBack) {
		send(url, null, null, callBack);
	}

	public <T> void post(final String url, final AjaxParams params, final AjaxCallBack<T> callBack) {
		send(url, params, null, callBack);
	}

	/**
	 * Returns nothing here, so a caller gets no handle to stop the transfer; afinal's download
	 * returns an HttpHandler<File> for that.
	 */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		send(url, null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private <T> void send(final String url, final AjaxParams params, final File target,
			final AjaxCallBack<T> callBack) {
		callBack.onStart();
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Object result = fetch(url, params, target, callBack);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess((T) result);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		});
	}

	/** Runs the request; returns the body as text, or the written file for a download. */
	private Object fetch(String url, AjaxParams params, File target, final AjaxCallBack<?> callBack)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (params != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.toFormBody().getBytes("UTF-8"));
			out.close();
		}
		int code = conn.getResponseCode();
		if (code >= 400) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		final long total = conn.getContentLength();
		InputStream in = conn.getInputStream();
		try {
			OutputStream out;
			if (target != null) {
				target.getParentFile().mkdirs();
				out = new FileOutputStream(target);
			} else {
				out = new ByteArrayOutputStream();
			}
			byte[] buf = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				done += n;
				if (target != null) {
					final long current = done;
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total, current);
						}
					});
				}
			}
			out.close();
			return target != null ? target : ((ByteArrayOutputStream) out).toString("UTF-8");
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
