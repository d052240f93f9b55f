// Stand-in for the Play Billing library (not served): the result of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    private BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    static BillingResult of(int responseCode) {
        return new BillingResult(responseCode);
    }
}
