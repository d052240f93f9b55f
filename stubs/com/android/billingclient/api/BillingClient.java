// Stand-in for the Play Billing library, which is not served: answers unpaid; only a test's own call
// (recordTestPurchase) may record a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    /** Response codes (the values of the Play Billing library). */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    /** The one product this stand-in offers: a one-time purchase. */
    static final String FORMATTED_PRICE = "$2.99";

    private static final List<BillingClient> LIVE_CLIENTS = new CopyOnWriteArrayList<>();
    private static final List<Purchase> RECORDED = new CopyOnWriteArrayList<>();
    private static volatile int connectionResponseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the real Play Billing client uses it to bind to the
     * Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** Connects at once (the client then hears purchase updates); the listener hears OK on the main looper unless a test made billing unavailable. */
    public void startConnection(BillingClientStateListener stateListener) {
        // No service is bound: the stub answers at once on the main looper, while the real client
        // answers only after its service connection is set up.
        LIVE_CLIENTS.remove(this);
        LIVE_CLIENTS.add(this);
        int code = connectionResponseCode;
        ready = code == BillingResponseCode.OK;
        post(() -> stateListener.onBillingSetupFinished(BillingResult.of(code)));
    }

    /** Every queried product of type INAPP (the app asks only for com.elvotia.pro) is offered as a one-time purchase at $2.99. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onProductDetailsResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            // Any INAPP product is answered at one fixed price whatever its ID, where the real
            // library returns the details configured on Google Play.
            if (ProductType.INAPP.equals(product.getProductType())) {
                details.add(new ProductDetails(product.getProductId(),
                        new ProductDetails.OneTimePurchaseOfferDetails(FORMATTED_PRICE)));
            }
        }
        post(() -> responseListener.onProductDetailsResponse(BillingResult.of(BillingResponseCode.OK), details));
    }

    /** Returns OK; no purchase is made: the purchases listener hears USER_CANCELED with a null list. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // No purchase screen opens and the Activity is ignored; the real client starts Google
        // Play's purchase flow.
        post(() -> listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.USER_CANCELED), null));
        return BillingResult.of(BillingResponseCode.OK);
    }

    /** The history holds only purchases recorded by a test (empty otherwise). */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onPurchaseHistoryResponse(
                    BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : RECORDED) {
            if (params.getProductType() == null || ProductType.INAPP.equals(params.getProductType())) {
                records.add(new PurchaseHistoryRecord(p.getProducts(), p.purchaseTime));
            }
        }
        post(() -> responseListener.onPurchaseHistoryResponse(BillingResult.of(BillingResponseCode.OK), records));
    }

    /**
     * For tests only: records a purchase of the given product. The purchases listener of every
     * connected client gets OK with the Purchase (on the main looper), and the history query reports
     * it from then on. Nothing in the app calls this.
     */
    public static Purchase recordTestPurchase(String productId) {
        Purchase purchase = new Purchase(Collections.singletonList(productId), Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis());
        RECORDED.add(purchase);
        List<Purchase> list = Collections.singletonList(purchase);
        for (BillingClient client : LIVE_CLIENTS) {
            client.post(() -> client.listener.onPurchasesUpdated(BillingResult.of(BillingResponseCode.OK), new ArrayList<>(list)));
        }
        return purchase;
    }

    /** For tests only: every later connection answers BILLING_UNAVAILABLE (as on a device without the store). */
    public static void makeUnavailableForTests() {
        connectionResponseCode = BillingResponseCode.BILLING_UNAVAILABLE;
    }

    /** For tests only: forgets recorded purchases and connected clients; billing is available again. */
    public static void resetForTests() {
        RECORDED.clear();
        LIVE_CLIENTS.clear();
        connectionResponseCode = BillingResponseCode.OK;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
