// Stand-in for Google Play's billing client, not the real library: the store answers unpaid.
// A connection succeeds, each product asked for is found, the purchase screen opens and the
// player leaves it without paying, and the player owns nothing. Only tests set other answers in store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** What the store answers. */
    public static class Store {
        public BillingResult productQuery = new BillingResult(BillingResponseCode.OK, "");
        public boolean productsKnown = true;
        /** Results of the next launches, taken in turn; OK when none is left. */
        public final Queue<BillingResult> launchResults = new ArrayDeque<>();
        /** What a launched purchase screen ends with. */
        public BillingResult outcome = new BillingResult(BillingResponseCode.USER_CANCELED, "User left without paying");
        public List<Purchase> bought = null;
        public final List<Purchase> owned = new ArrayList<>();
    }

    public static Store store = new Store();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /** Pending purchases are allowed. */
        public Builder b() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** Whether the client is connected. */
    public boolean a() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        if (store.productsKnown) {
            for (QueryProductDetailsParams.Product product : params.products) {
                details.add(new ProductDetails(product.productId));
            }
        }
        responseListener.onProductDetailsResponse(store.productQuery, details);
    }

    /** Opens the purchase screen; its outcome reaches the listener after this returns. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = store.launchResults.isEmpty()
                ? new BillingResult(BillingResponseCode.OK, "") : store.launchResults.poll();
        if (result.b() == BillingResponseCode.OK) {
            final BillingResult outcome = store.outcome;
            final List<Purchase> bought = store.bought;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(outcome, bought);
                }
            });
        }
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(store.owned));
    }
}
