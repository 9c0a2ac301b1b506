// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

/**
 * What createContext was given; the page answers to its receiver.
 */
public class GetJarContext {

    final String appToken;
    final String publicKey;
    final Context context;
    final ResultReceiver receiver;

    GetJarContext(String appToken, String publicKey, Context context, ResultReceiver receiver) {
        this.appToken = appToken;
        this.publicKey = publicKey;
        this.context = context;
        this.receiver = receiver;
    }
}
