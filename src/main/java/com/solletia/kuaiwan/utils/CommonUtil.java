/*
 * Decodes a GIF stream into GifHelper frames, returning null when read reports a nonzero status,
 * and tests whether a stream is a GIF.
 */
package com.solletia.kuaiwan.utils;

import java.io.InputStream;

public class CommonUtil {
	public static GifHelper.GifFrame[] getGif(InputStream in) {
		GifHelper gifHelper = new GifHelper();

		int errInt = gifHelper.read(in);
		
		// 0 表示解析成功
		if (errInt == 0) {
			return gifHelper.getFrames();
		} else {
			return null;
		}
	}
	
	public static boolean isGif(InputStream in) {
		return new GifHelper().isGif(in);
	}

}
