// Stand-in for Google Play's product details, not the real library.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {
    public interface SubscriptionOfferDetails {
        /** The offer token. */
        String a();
    }

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    /** The product's name. */
    public String a() {
        return productId;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** Subscription offers: none, as the store here sells in-app products only. */
    public List<SubscriptionOfferDetails> e() {
        return null;
    }
}
