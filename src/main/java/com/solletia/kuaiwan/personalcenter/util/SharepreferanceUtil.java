/*
 * Stores a login cookie and an account name in the app's private preferences file. putCookie
 * decrypts the incoming cookie with the current request_key before saving it. getCookie encrypts
 * the saved value again with whatever request_key is current when it is read. Both methods depend
 * on TempConstants.loginHardModel being set.
 */
package com.solletia.kuaiwan.personalcenter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.solletia.kuaiwan.personalcenter.model.TempConstants;

/**
 * 将获取到的新的cookie存起来实现下次自动登录。
 */
public class SharepreferanceUtil {
	private static final String SHARE_PREFERANCE_NAME_STRING = "com.solletia.kuaiwan";
	private static final String SHARE_PREFERANCE_COOKIE = "cookie";
	private static final String SHARE_PREFERANCE_ACCOUNT = "account";

	/**
	 * 存入cookie
	 * 
	 * @param context
	 *            上下文
	 * @param content
	 *            要存入sharepreferance的字符串
	 */
	public static void putCookie(Context context, String content, String account) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARE_PREFERANCE_NAME_STRING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// TempConstants.loginHardModel is read without a null check, so putCookie must only run
		// after a LoginHardModel has been stored there.
		editor.putString(SHARE_PREFERANCE_COOKIE,
				EncrypteDecrypteUtil.decrypteRijndael(
						TempConstants.loginHardModel.request_key, content));
		// A null account leaves any previously saved account in place.
		if (account != null) {
			editor.putString(SHARE_PREFERANCE_ACCOUNT, account);
		}
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

	/**
	 * 取出cookie
	 * 
	 * @param context
	 *            上下文
	 */
	public static String getCookie(Context context) {
		String content = "";
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARE_PREFERANCE_NAME_STRING, Context.MODE_PRIVATE);
		// Returns an empty string when no cookie was saved, and that empty value is still
		// encrypted below if a login model exists.
		content = sharedPreferences.getString(SHARE_PREFERANCE_COOKIE, "");
		// With no login model, the saved cookie is returned in the decrypted form putCookie
		// stored.
		if (TempConstants.loginHardModel != null) {
			content = EncrypteDecrypteUtil.encrypteRijndael(
					TempConstants.loginHardModel.request_key, content);
		}
		return content;
	}

	/**
	 * 取出account
	 * 
	 * @param context
	 *            上下文
	 */
	public static String getAccount(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARE_PREFERANCE_NAME_STRING, Context.MODE_PRIVATE);
		// Returns an empty string if no account was ever saved.
		return sharedPreferences.getString(SHARE_PREFERANCE_ACCOUNT, "");
	}
}
