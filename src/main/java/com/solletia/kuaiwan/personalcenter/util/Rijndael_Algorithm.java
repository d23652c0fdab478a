/*
 * Encrypts to hex and decrypts from hex with a cipher built by cipher() from the given key.
 * encrypt wraps any failure in IllegalStateException, while decrypt turns any failure into "".
 */
package com.solletia.kuaiwan.personalcenter.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael (AES-128, ECB, PKCS5 padding) with the session's request_key from the server: the
 * cipher key is the MD5 digest of request_key, and the cipher text travels as upper-case hex.
 * An empty text stays empty both ways, and a text that does not decrypt gives "".
 */
public class Rijndael_Algorithm {

	public static String encrypt(String key, String content) {
		if (content == null || content.length() == 0) {
			return "";
		}
		try {
			return toHex(cipher(Cipher.ENCRYPT_MODE, key).doFinal(content.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String key, String content) {
		// Hex text comes in pairs, so an odd length cannot be cipher text and gives "" at once.
		if (content == null || content.length() == 0 || content.length() % 2 != 0) {
			return "";
		}
		try {
			byte[] data = new byte[content.length() / 2];
			for (int i = 0; i < data.length; i++) {
				// Each pair is read in base 16 and narrowed to a byte, so "FF" gives 255 and then
				// -1. A character that is not hex throws NumberFormatException, and the catch
				// turns that into "".
				data[i] = (byte) Integer.parseInt(content.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// MD5 always yields 16 bytes, which makes an AES-128 key. A null key is hashed as the text
		// "null".
		byte[] raw = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}

	/**
	 * The mask after the shift keeps a negative byte's high nibble in range: -1 gives the digits f
	 * and f, which become "FF". Every byte yields exactly two digits, for example 0x0A gives "0A".
	 */
	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString().toUpperCase();
	}
}
