// Stand-in for Google Play Billing's PurchaseHistoryRecord; the app reads none of its members.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    PurchaseHistoryRecord() {}
}
