// Stand-in for Google Play's billing client, not the real library.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams a() {
            return new QueryPurchasesParams();
        }
    }
}
