// Stand-in for Google Play's purchase, not the real library.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String orderId;
    private final String packageName;
    private final List<String> products;
    private final int state;
    private final String token;

    public Purchase(String orderId, String packageName, List<String> products, int state, String token) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = products;
        this.state = state;
        this.token = token;
    }

    /** The store's order id. */
    public String a() {
        return orderId;
    }

    public String c() {
        return packageName;
    }

    /** The product ids. */
    public List<String> d() {
        return products;
    }

    /** The purchase state. */
    public int e() {
        return state;
    }

    /** The purchase token. */
    public String f() {
        return token;
    }
}
