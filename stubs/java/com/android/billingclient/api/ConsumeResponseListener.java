// Stand-in for Google Play Billing's ConsumeResponseListener.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    /** onConsumeResponse */
    void a(BillingResult result, String purchaseToken);
}
