// Stand-in for the Play Billing library (not served): a purchase; only BillingClient.recordTestPurchase
// (for tests) creates one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final List<String> products;
    private final int purchaseState;
    /**
     * Unlike the library's Purchase, this stub has no getPurchaseTime; the time is only
     * package-visible.
     */
    final long purchaseTime;

    Purchase(List<String> products, int purchaseState, long purchaseTime) {
        this.products = new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
