// Stand-in for Google Play Billing's Purchase: the store's purchase JSON and its signature.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        /**
         * Only PURCHASED here; the library's PurchaseState also has UNSPECIFIED_STATE and PENDING.
         */
        int PURCHASED = 1;
    }

    /** The answer of queryPurchases. */
    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        /** getBillingResult */
        public BillingResult a() {
            return result;
        }

        /** getPurchasesList */
        public List<Purchase> b() {
            return purchases;
        }

        /** getResponseCode */
        public int c() {
            return result.b();
        }
    }

    private final JSONObject json;
    private final String signature;

    Purchase(JSONObject json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    /** getDeveloperPayload */
    public String a() {
        return json.optString("developerPayload");
    }

    /** getOrderId */
    public String b() {
        return json.optString("orderId");
    }

    /** getOriginalJson */
    public String c() {
        return json.toString();
    }

    /** getPackageName */
    public String d() {
        return json.optString("packageName");
    }

    /** getPurchaseState: the stand-in holds no pending purchases, only paid ones. */
    public int e() {
        // Play Billing derives the state from the purchase data and can report PENDING; this
        // returns PURCHASED whatever the JSON holds.
        return PurchaseState.PURCHASED;
    }

    /** getPurchaseTime */
    public long f() {
        return json.optLong("purchaseTime");
    }

    /** getPurchaseToken */
    public String g() {
        return json.optString("purchaseToken");
    }

    /** getSignature */
    public String h() {
        return signature;
    }

    /** getSkus */
    public List<String> i() {
        return Collections.singletonList(json.optString("productId"));
    }

    /** isAcknowledged */
    public boolean j() {
        return json.optBoolean("acknowledged");
    }
}
