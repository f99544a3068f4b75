// Stand-in for the Google Play Store's billing service, not the real one: the store answers unpaid.
// Under Robolectric there is no Play Store for the library's client to bind to, so Builder below,
// named in robolectric.properties, makes BillingClient.newBuilder(...).build() give this client.
// A connection succeeds, each product asked for is found, the purchase screen opens and the
// player leaves it without paying, and the player owns nothing. Only tests set other answers in store.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class StandInBillingClient extends BillingClient {
    /** What the store answers. */
    public static class Store {
        public BillingResult productQuery = result(BillingResponseCode.OK, "");
        public boolean productsKnown = true;
        /** Results of the next launches, taken in turn; OK when none is left. */
        public final Queue<BillingResult> launchResults = new ArrayDeque<>();
        /** What a launched purchase screen ends with. */
        public BillingResult outcome = result(BillingResponseCode.USER_CANCELED, "User left without paying");
        public List<Purchase> bought = null;
        public final List<Purchase> owned = new ArrayList<>();
    }

    public static Store store = new Store();

    @Implements(BillingClient.Builder.class)
    public static class Builder {
        @RealObject
        private BillingClient.Builder builder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return builder;
        }

        @Implementation
        protected BillingClient build() {
            return new StandInBillingClient(listener);
        }
    }

    public static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private StandInBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Setup finishes inside this call, while the library's client reports it later, once it
        // has bound to the Play Store.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        // zza() is the library's own name for the products asked for, and for a product's id and type.
        for (Object asked : store.productsKnown ? params.zza() : List.of()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
            String productId = product.zza();
            try {
                details.add(new ProductDetails(new JSONObject().put("productId", productId)
                        .put("type", product.zzb()).put("name", productId)
                        .put("oneTimePurchaseOfferDetails", new JSONObject().put("offerIdToken", "offer-" + productId))
                        .toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // Answers before returning, where the library's client answers asynchronously.
        responseListener.onProductDetailsResponse(store.productQuery, details);
    }

    /** Opens the purchase screen; its outcome reaches the listener after this returns. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored and no screen is shown; only store decides the
        // result and outcome.
        BillingResult result = store.launchResults.isEmpty()
                ? result(BillingResponseCode.OK, "") : store.launchResults.poll();
        if (result.getResponseCode() == BillingResponseCode.OK) {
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

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        // The product type in params is ignored: every owned purchase is returned, where the
        // library returns only purchases of the type asked for.
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(store.owned));
    }

    // The rest of the client, which googlePay doesn't call.

    @Override public int getConnectionState() { throw new UnsupportedOperationException(); }
    /**
     * These throw UnsupportedOperationException, where the library's client carries each request
     * out.
     */
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void endConnection() { throw new UnsupportedOperationException(); }
    @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) { throw new UnsupportedOperationException(); }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { throw new UnsupportedOperationException(); }
}
