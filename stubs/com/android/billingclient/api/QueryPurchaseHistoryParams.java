// Stand-in for the Play Billing library (not served): parameters of queryPurchaseHistoryAsync.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    private final String productType;

    private QueryPurchaseHistoryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            // A null product type is accepted in this stub; the library's builder throws.
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
