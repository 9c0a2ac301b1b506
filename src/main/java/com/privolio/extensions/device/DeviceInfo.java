/*
 * Gives a device identifier by reading the IMEI through TelephonyManager, with ANDROID_ID as the
 * fallback.
 */
package com.privolio.extensions.device;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.privolio.extensions.ExtensionsManager;

public class DeviceInfo {

    /**
     * The device's IMEI; where Android refuses it to the app (a SecurityException), the device's
     * ANDROID_ID stands in.
     */
    public static String getIMEIString() {
        // The main activity serves as the Context, so this must run while ExtensionsManager
        // exists; before its onCreate, sharedInstance is null and the next call throws
        // NullPointerException.
        Context context = ExtensionsManager.sharedInstance();
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
