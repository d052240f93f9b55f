// Stand-in for the Play Billing library (not served): one entry of the purchase history.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final List<String> products;
    private final long purchaseTime;

    PurchaseHistoryRecord(List<String> products, long purchaseTime) {
        this.products = new ArrayList<>(products);
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
