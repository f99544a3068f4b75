// Stand-in for Google Play's billing client, not the real library.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** The connection to the store was lost. */
    void a();

    void onBillingSetupFinished(BillingResult billingResult);
}
