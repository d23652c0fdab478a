/*
 * Static helpers that turn a string into lower-case MD5 hex through MD52. They also pass a key and
 * text straight through to Rijndael_Algorithm for encryption and decryption, and
 * SharepreferanceUtil uses that pair with the login request_key.
 */
package com.solletia.kuaiwan.personalcenter.util;

/**
 * 数据加密和解密
 */
public class EncrypteDecrypteUtil {
	public static final String MD5_KEY = "YOUR_MD5_KEY";
	public static final String MD5_FPS_KEY = "YOUR_MD5_FPS_KEY";

	/**
	 * Returns the MD5 digest of content in lower case; nothing is mixed in before hashing.
	 */
	public static String enrypteS(String content) {
		String result = null;
		MD52 md = new MD52();
		result = md.getMD5ofStr(content);
		result = result.toLowerCase();
		return result;
	}

	public static String enrypteX_Qvod_Kuaiwan_Sign(String content) {
		String result = null;
		MD52 md = new MD52();
		// Prepends MD5_FPS_KEY so the digest covers the key followed by content, then lower-cases
		// the hex.
		result = md.getMD5ofStr(MD5_FPS_KEY + content);
		result = result.toLowerCase();
		return result;
	}

	public static String encrypteRijndael(String key, String content) {
		// The result depends entirely on Rijndael_Algorithm's handling of key and content.
		return Rijndael_Algorithm.encrypt(key, content);
	}

	public static String decrypteRijndael(String key, String content) {
		return Rijndael_Algorithm.decrypt(key,content);
	}
}
