package net.tsz.afinal.http;

/**
 * Stand-in for the afinal library's request callback. FinalHttp calls it on the main thread:
 * onStart, then onLoading while a download runs, then onSuccess with the body text (or the
 * downloaded File) or onFailure. Every method does nothing until overridden.
 */
public class AjaxCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
