// Stand-in for the rewards SDK (com.getjar.sdk), which no registry serves.
package com.getjar.sdk.response;

import java.io.Serializable;

public class PurchaseSucceededResponse implements Serializable {

    private final String mProductId;
    private final String mTransactionId;

    public PurchaseSucceededResponse(String productId, String transactionId) {
        mProductId = productId;
        mTransactionId = transactionId;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }
}
