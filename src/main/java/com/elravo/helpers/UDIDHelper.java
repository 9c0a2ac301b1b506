/*
 * Gives the app an id of its own for the device, kept under the key "udid" in the preferences file
 * "UDIDHelper".
 */
package com.elravo.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UDIDHelper {

	/**
	 * A random id made on the first start and kept in the app's private preferences, so every
	 * start on the device gives the same one.
	 */
	public static String getCustomUDID(Context pContext) {
		SharedPreferences preferences = pContext.getSharedPreferences("UDIDHelper", Context.MODE_PRIVATE);
		String udid = preferences.getString("udid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			// commit writes before returning, so a call right after this one reads the same id and
			// doesn't make another.
			preferences.edit().putString("udid", udid).commit();
		}
		return udid;
	}

}
