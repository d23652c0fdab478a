/*
 * Parses a user profile reply into eight string fields and copies its online_token into both token
 * fields of TempConstants. Because BaseModel is not Serializable, deserialization rebuilds ok,
 * reason and the raw JSON through BaseModel's no-arg constructor, so they come back false and
 * null.
 */
package com.solletia.kuaiwan.personalcenter.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PersonInfoMode extends BaseModel implements Serializable {
	
	
	private static final long serialVersionUID = -7355453104772116855L;
	/**
	 * 用户名
	 */
	public String username;
	/**
	 * 用户id
	 */
	public String user_id;
	/**
	 * 登陆凭证
	 */
	public String online_token;
	/**
	 * 快玩币
	 */
	public String kuaibi;
	/**
	 * 绑定的手机号
	 */
	public String mobile;
	public String cookie;
	public String avatar_img;
	/**
	 * 昵称
	 */	
	public String nick;



	public PersonInfoMode() {
		super();
	}

	public PersonInfoMode(JSONObject jsObj) {
		super(jsObj);
		try {
			if (ok) {
				// A missing key aborts the remaining reads, so both TempConstants tokens are set
				// only when all eight reads succeed.
				JSONObject obj = jsObj.getJSONObject("data");
				username = obj.getString("username");
				user_id = obj.getString("user_id");
				nick = obj.getString("nick");
				kuaibi = obj.getString("kuaibi");
				mobile = obj.getString("mobile");
				online_token = obj.getString("online_token");
				cookie = obj.getString("cookie");
				avatar_img = obj.getString("avatar_img");
				
				TempConstants.online_token = online_token;//保存返回的登陆凭证
				TempConstants.account_online_token = online_token;//曾经登录过的帐号的登陆凭证
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
