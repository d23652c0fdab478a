/*
 * Offers a static getValue lookup taking a context and an id; it returns 0 whatever the arguments.
 */
package com.solletia.kuaiwan.flash;

import android.content.Context;

public class DimensionUtils {
	
	public static int getValue(final Context ctx, int id) {
		return 0;
	}
}
