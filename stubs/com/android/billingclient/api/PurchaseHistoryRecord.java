// Stand-in for the Play Billing library (not served): one entry of the purchase history.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final List<String> products;
    private final long purchaseTime;
    private final String purchaseToken;

    PurchaseHistoryRecord(List<String> products, long purchaseTime, String purchaseToken) {
        this.products = new ArrayList<>(products);
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
