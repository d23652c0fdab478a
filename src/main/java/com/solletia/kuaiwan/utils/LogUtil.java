/*
 * Wraps android.util.Log behind the compile-time DEBUG switch, which is false, so every method
 * here logs nothing. The Class overloads build the tag from the class's simple name, a ".", and
 * the function name. The String overloads join the given class name the same way, and the
 * two-argument forms use the tag as given.
 */
package com.solletia.kuaiwan.utils;

import android.util.Log;

/**
 * @Description: 日志类
 */
public class LogUtil {
	/**是否开启调试信息*/
	private static final boolean DEBUG = false;
	

	 public static void d(Class<?> name, String functionName, String text) {

	  if (DEBUG) {
	  // substring(0, length) returns the whole simple name, so a call from FileUtils with
	  // "deleteFiles" uses the tag "FileUtils.deleteFiles".
	  Log.d(name.getSimpleName().substring(0, name.getSimpleName().length()) + "." + functionName,
	  text);
	  }
	 }

	 public static void v(Class<?> name, String functionName, String text) {
	 if (DEBUG) {
	 Log.v(name.getSimpleName().substring(0, name.getSimpleName().length()) + "." + functionName, text);
	 }
	 
	 
	 
	}

	 public static void i(Class<?> name, String functionName, String text) {
	 if (DEBUG) {
	 Log.i(name.getSimpleName().substring(0, name.getSimpleName().length()) + "." + functionName, text);
	 }
	 }

	 public static void w(Class<?> name, String functionName, String text) {
	 if (DEBUG) {
	 Log.w(name.getSimpleName().substring(0, name.getSimpleName().length()) + "." + functionName, text);
	 }
	 }

	 public static void e(Class<?> name, String functionName, String text) {
	  if (DEBUG) {
	  Log.e(name.getSimpleName().substring(0, name.getSimpleName().length()) + "." + functionName,
	  text);
	  }
	 }

	 public static void d(String className, String functionName, String text) {
	 if (DEBUG) {
	 Log.d(className + "." + functionName, text);
	 }
	 }
	
	 public static void v(String className, String functionName, String text) {
	 if (DEBUG) {
	 Log.v(className + "." + functionName, text);
	 }
	 }
	
	 public static void i(String className, String functionName, String text) {
	 if (DEBUG) {
	 Log.i(className + "." + functionName, text);
	 }
	 }
	
	 public static void w(String className, String functionName, String text) {
	 if (DEBUG) {
	 Log.w(className + "." + functionName, text);
	 }
	 }
	
	 public static void e(String className, String functionName, String text) {
	  if (DEBUG) {
	  Log.e(className + "." + functionName,text);
	  }
	 }

	 public static void v(String TAG, String text) {
		 if (DEBUG) {
			 Log.v(TAG, text);
		 }
	 }
		
	 public static void i(String TAG, String text) {
		if (DEBUG) {
			 Log.i(TAG, text);
		 }
	 }	
	  
	 public static void w(String TAG, String text) {
		 if (DEBUG) {
			 Log.w(TAG, text);
		 }
	 }  	
	
	 public static void e(String TAG, String text) {
		 if (DEBUG) {
			 Log.e(TAG, text);
		 }
	 }	 

	 public static void d(String TAG, String text) {

		  if (DEBUG) {
			  Log.d(TAG, text);
		  }
	 }

	 
	
		/**
		 * Logs each argument as its own error entry under the fixed tag "SMS"; String.valueOf
		 * turns a null argument into "null".
		 */
		public static void e(Object ... objects) {
			if (DEBUG) {
				for(Object obj: objects) {
					Log.e("SMS", String.valueOf(obj));
				}
			}
		}	
}
