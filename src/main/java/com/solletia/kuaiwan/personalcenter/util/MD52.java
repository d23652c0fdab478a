/*
 * Hashes a string with MD5 and formats the 16 bytes through Rijndael_Algorithm.toHex.
 */
package com.solletia.kuaiwan.personalcenter.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要: the digest of a text's UTF-8 bytes as 32 upper-case hex digits.
 */
public class MD52 {

	public String getMD5ofStr(String inbuf) {
		try {
			// String.valueOf turns a null input into the text "null", so a null input is hashed as
			// those four letters instead of failing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(inbuf).getBytes("UTF-8"));
			return Rijndael_Algorithm.toHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
