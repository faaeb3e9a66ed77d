// Stand-in for Google Play Billing's PurchaseHistoryResponseListener.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    /** onPurchaseHistoryResponse */
    void a(BillingResult result, List<PurchaseHistoryRecord> records);
}
