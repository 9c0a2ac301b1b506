// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getjar.sdk.response.CloseResponse;

public class GetJarPage {

    private final GetJarContext mContext;

    public GetJarPage(GetJarContext context) {
        mContext = context;
    }

    /**
     * The page is never paid here, so the product goes unused.
     */
    public void setConsumableProduct(String id, String name, String description, int price) {
    }

    /**
     * Answers later on the main thread, as a user who closes the page without buying.
     */
    public void showPage() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                result.putSerializable("response", new CloseResponse());
                mContext.receiver.send(0, result);
            }
        });
    }
}
