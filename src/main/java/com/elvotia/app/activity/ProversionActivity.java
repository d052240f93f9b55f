/*
 * Sells the single one-time product "com.elvotia.pro". On create, it shows an HTML-escaped feature
 * description, disables the buy button and connects the shared BillingClient from PSApplication. A
 * successful connection queries the product's details; once they match the product and carry a
 * one-time offer, they are kept and the button is enabled showing the formatted price. Any other
 * connection code shows a toast and closes the screen. Clicking the button logs an analytics
 * event, reconnects and launches the billing flow. Outcomes come back as EventBus events, only
 * while the activity is started, and a completed purchase sets and saves isPro and finishes with
 * RESULT_OK.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.analytics.FirebaseAppEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class ProversionActivity extends AppCompatActivity {
    private TextView textViewProDesc;
    /**
     * Null until onProductReady accepts a product; doPurchase refuses to run while it is null.
     */
    private ProductDetails productDetails;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Button btnPurchasePro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_proversion);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar =  this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewProDesc = this.findViewById(R.id.textViewProDesc);
        btnPurchasePro = (Button)this.findViewById(R.id.buttonPerchasePro);

        // Stays disabled until onProductReady has a price to show.
        btnPurchasePro.setEnabled(false);

        // build desc text
        String text = "";
        // Escaping turns characters like < or & in the localized strings into entities, so
        // Html.fromHtml renders them as text and only the tags added here are parsed.
        text += "<b>" + StringEscapeUtils.escapeHtml4(PSGlobal.PSLocalizedString(R.string.NO_ADS)) + "</b><br>";
        text += " - " + StringEscapeUtils.escapeHtml4(PSGlobal.PSLocalizedString(R.string.NO_ADS_DESC)) + "<br><br>";
        text += "<b>" + StringEscapeUtils.escapeHtml4(PSGlobal.PSLocalizedString(R.string.SUPPORT_US)) + "</b><br>";
        text += " - " + StringEscapeUtils.escapeHtml4(PSGlobal.PSLocalizedString(R.string.SUPPORT_US_DESC)) + "<br>";
        textViewProDesc.setText(Html.fromHtml(text));


        // Load in-app product information
        BillingClient billingClient = PSApplication.get().getBilling();
        // Only the OK code moves on to the product query; every other code ends the screen after a
        // toast.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i("IAP", "Pro - onCreate - onBillingSetupFinished");
                Log.i("IAP", "Pro - Billing Response Code: " + String.valueOf(billingResult.getResponseCode()));
                switch (billingResult.getResponseCode()) {
                    case BillingClient.BillingResponseCode.OK:
                        queryProductToBuy(billingClient);
                        break;

                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        PSGlobal.PSToast(ProversionActivity.this, "Billing unavailable, please try again.");
                        ProversionActivity.this.finish();
                        break;

                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        PSGlobal.PSToast(ProversionActivity.this, "Billing unavailable on your device.");
                        ProversionActivity.this.finish();
                        break;

                    case BillingClient.BillingResponseCode.NETWORK_ERROR:
                        PSGlobal.PSToast(ProversionActivity.this, "Network error, please try again.");
                        ProversionActivity.this.finish();
                        break;

                    default:
                        PSGlobal.PSToast(ProversionActivity.this, "Unable to connect Billing Service.");
                        ProversionActivity.this.finish();
                        break;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("IAP", "Pro - onBillingServiceDisconnected");
            }
        });

        // Purchase Product
        btnPurchasePro.setOnClickListener(view -> {
            // The event is logged before doPurchase runs, so it is recorded even when doPurchase
            // returns without launching anything.
            FirebaseAppEvent.logOpenIAP(mFirebaseAnalytics, "inapp", "com.elvotia.pro");
            doPurchase();
        });
    }

    private void queryProductToBuy(BillingClient client) {
        Log.i("IAP", "Pro - Querying Product to Buy");

        // A one-item query for the in-app (non-subscription) product type.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("com.elvotia.pro")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        client.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e("IAP", "Pro - Product Detail Billing Result Response Code: " + billingResult.getResponseCode());
                        return;
                    }

                    if (productDetailsList.isEmpty()) {
                        Log.e("IAP", "Pro - EMPTY Product Detail");
                        return;
                    }

                    // Only the first returned entry is used; onProductReady checks its id.
                    onProductReady(productDetailsList.get(0));
                }
        );
    }

    private void doPurchase() {
        // Guards clicks that arrive before product details are stored.
        if (productDetails == null) {
            Log.e("IAP", "Pro - No product to purchase");
            return;
        }

        final BillingClient billingClient = PSApplication.get().getBilling();
        // A fresh connection is started for each purchase, and the flow is launched from the setup
        // callback whatever code billingResult carries.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.i("IAP", "Pro - doPurchase - onBillingSetupFinished");

                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        );

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // This class sees the purchase outcome only through onEvent, not through a return
                // value here.
                billingClient.launchBillingFlow(ProversionActivity.this, billingFlowParams);
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("IAP", "Pro - doPurchase - onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onProductReady(ProductDetails productDetails) {
        Log.i("IAP", "Pro - onProductReady: " + productDetails.getProductId());

        // Check product to buy
        if ("com.elvotia.pro".equals(productDetails.getProductId()) == false)  {
            Log.e("IAP", "Pro - Not a product to sell");
            return;
        }

        Log.i("IAP", "Pro - Found target product");

        // Stored before the offer check, so productDetails can be set even when the button stays
        // disabled below.
        this.productDetails = productDetails;

        // Update cache
        Log.i("IAP", "Pro - Cache product");

        Log.i("IAP", "Pro - Getting Offer");

        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails =
                productDetails.getOneTimePurchaseOfferDetails();
        // Without a one-time offer there is no price to show, so the button stays disabled.
        if (oneTimePurchaseOfferDetails == null) {
            Log.e("IAP", "Pro - In-complete Product Details");
            return;
        }


        // Update UI
        runOnUiThread(() -> {
            Log.i("IAP", "Pro - Enable UI");
            // Enable UI
            btnPurchasePro.setEnabled(true);

            Log.i("IAP", "Pro - Set Price");
            btnPurchasePro.setText(oneTimePurchaseOfferDetails.getFormattedPrice());
        });

        Log.i("IAP", "Pro - Product is ready to buy");
    }

    /**
     * isPro is saved before finishing, and the returned intent carries no extras, only RESULT_OK.
     */
    private void onPurchased() {
        PSSettings settings = PSSettings.sharedInstance();
        settings.isPro = true;
        settings.save();

        Intent result = new Intent();
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits purchase event delivery to the
        // time this activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives lists of Purchase objects through EventBus; a null or empty list is logged and
     * ignored without a toast.
     */
    public void onEvent(List<Purchase> skuList)
    {
        if (skuList == null) {
            Log.e("IAP", "Pro - NULL Purchase Update List");
            return;
        }

        if (skuList.isEmpty()) {
            Log.e("IAP", "Pro - EMPTY Purchase Update List");
            return;
        }

        Purchase purchase = null;
        // The break leaves only the inner loop, so the scan goes on and the last purchase listing
        // the product wins; for example, with two matching purchases A then B, purchase ends up as
        // B.
        for (Purchase sku :  skuList) {
            // log only the product ids, not the purchase token
            Log.i("IAP", "Pro - Purchase Update: " + sku.getProducts());

            List<String> skus = sku.getProducts();
            for (String id :  skus) {
                if ("com.elvotia.pro".equals(id)) {
                    purchase = sku;
                    break;
                }
            }
        }

        // Reached when the list held purchases but none listed the product.
        if (purchase == null) {
            Log.i("IAP", "Pro - No target purchase");

            PSGlobal.PSToast(this, "Unable to complete purchase.");
            return;
        }

        // Only PURCHASED closes the screen; PENDING and UNSPECIFIED_STATE leave it open after a
        // toast, and any other state does nothing.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                PSGlobal.PSToast(this, "Thank you for purchase!");
                onPurchased();
                break;

            case Purchase.PurchaseState.PENDING:
                PSGlobal.PSToast(this, "Thank you, please complete your pending purchase in Google Play.");
                break;

            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                PSGlobal.PSToast(this, "Unable to complete purchase. Please try again.");
                break;
        }
    }
}
