// Stand-in for Google Play Billing's BillingClientStateListener.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    /** onBillingServiceDisconnected */
    void a();

    /** onBillingSetupFinished */
    void b(BillingResult result);
}
