// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public class GetJarManager {

    public static GetJarContext createContext(String appToken, Context context, ResultReceiver receiver) {
        return new GetJarContext(appToken, null, context, receiver);
    }

    public static GetJarContext createContext(String appToken, String publicKey, Context context, ResultReceiver receiver) {
        return new GetJarContext(appToken, publicKey, context, receiver);
    }
}
