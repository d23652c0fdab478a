/*
 * Maps thirteen server error code strings of the form ERR.NAME to Android string resource ids. The
 * map is filled once in a static initializer when the class first loads.
 */
package com.solletia.kuaiwan.personalcenter.util;

import com.solletia.kuaiwan.R;

import java.util.HashMap;

public class ErrorMsgUtil {
	/**
	 * This is a public, mutable map. A code that is not listed returns null, and unboxing that
	 * null into an int resource id throws NullPointerException, so callers must check for it
	 * first.
	 */
	public static HashMap<String,Integer> errorHashMap = new HashMap<String, Integer> ();
	 static{
		 errorHashMap.put("ERR.SYSTEM_ERROR", R.string.personal_error_system_error);
		 errorHashMap.put("ERR.USER_PASSWORD_NOT_MATCH", R.string.personal_error_user_password_not_match);
		 errorHashMap.put("ERR.USER_NOT_EXIST", R.string.personal_error_user_not_exist);
		 errorHashMap.put("ERR.REQUEST_TOKEN_EXPIRED", R.string.personal_error_request_token_expired);
		 errorHashMap.put("ERR.USER_COOKIE_EXPIRED", R.string.personal_error_user_cookie_expired);
		 errorHashMap.put("ERR.USER_SESSION_NOT_EXIST", R.string.personal_error_user_session_not_exist);
		 errorHashMap.put("ERR.INVALID_ARGS", R.string.personal_error_invalid_args);
		 errorHashMap.put("ERR.USER_ALREADY_EXIST", R.string.personal_error_user_already_exist);
		 errorHashMap.put("ERR.WRONG_MOBILE_VERIFY", R.string.personal_error_wrong_mobile_verify);
		 errorHashMap.put("ERR.EMAIL_NOT_VERIFIED", R.string.personal_error_email_not_verified);
		 errorHashMap.put("ERR.MOBILE_NOT_VERIFIED", R.string.personal_error_mobile_not_verified);
		 errorHashMap.put("ERR.WRONG_RESET_VERIFY", R.string.personal_error_wrong_reset_verify);
		 errorHashMap.put("ERR.USER_NICK_NOT_VALID", R.string.personal_error_user_nick_not_valid);
	}
}
