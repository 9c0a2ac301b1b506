/*
 * Static pass-throughs to android.util.Log at debug and error level. Tag and message go on
 * unchanged, with an optional throwable whose stack trace Log appends.
 */
package com.elravo.gistat2.log;

import android.util.Log;

/**
 * The analytics client's log, onto android.util.Log.
 */
public final class CustomLog {

	public static void d(String pTag, String pMessage) {
		Log.d(pTag, pMessage);
	}

	public static void e(String pTag, String pMessage) {
		Log.e(pTag, pMessage);
	}

	public static void e(String pTag, String pMessage, Throwable pThrowable) {
		Log.e(pTag, pMessage, pThrowable);
	}

}
