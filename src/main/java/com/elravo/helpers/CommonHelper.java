/*
 * Static helpers used across the app: a connectivity check, the current time in whole seconds and
 * an MD5 hex digest.
 */
package com.elravo.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonHelper {

	/**
	 * True when the active network is connected.
	 */
	public static boolean checkInternetConnection(Context pContext) {
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		NetworkInfo info = ((ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Seconds since 1970.
	 */
	public static long getCurrentUnixTime() {
		// Integer division truncates, so 1700000000999 ms gives 1700000000.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits.
	 */
	public static String getMD5(String pText) {
		try {
			// Signum 1 reads the digest as a positive number, and %032x restores leading zeros, so
			// a digest whose first byte is 0x0f still yields 32 digits.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is turned into an unchecked exception
			// rather than declared.
			throw new IllegalStateException(e);
		}
	}

}
