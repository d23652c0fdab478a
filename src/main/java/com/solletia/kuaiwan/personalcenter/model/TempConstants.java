/*
 * Holds static state that is global to the process and shared by personal-center code, such as the
 * login flag, the latest login models and two tokens.
 */
package com.solletia.kuaiwan.personalcenter.model;

public class TempConstants {
	public static PersonInfoMode personInfo;

	public static String USERNAME = "";
	public static String[] EMAIL_POSTFIX = { "@qq.com", "@163.com",
			"@sina.com", "@hotmail.com", "@gmail.com", "@126.com" };
	
	public static boolean IS_LOGIN = false; // 判断是否登录

	public static LoginHardModel loginHardModel = null;
	public static LogoutAndLoginHard logoutAndLoginHard = null;
	/**
	 * Starts empty; successful parses in LoginHardModel, LogoutAndLoginHard and PersonInfoMode
	 * overwrite it.
	 */
	public static String online_token = "";//登陆的token
	public static String account_online_token = "";//记住的token
}
