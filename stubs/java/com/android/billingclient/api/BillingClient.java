// Stand-in for Google Play Billing's BillingClient (members under the shrunk names the app calls).
// The store is this machine's product list (standin.StoreProducts) and the purchases a test gave it
// (StandIn); it answers unpaid, and delivers every callback on the main looper, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import standin.StoreProducts;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** setListener */
        public Builder c(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** enablePendingPurchases: accepted; no purchase here is ever pending. */
        public Builder b() {
            return this;
        }

        /** build */
        public BillingClient a() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** newBuilder */
    public static Builder e(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Response code " + code);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** startConnection: the stand-in store is always there. */
    public void i(BillingClientStateListener listener) {
        post(() -> listener.b(result(BillingResponseCode.OK)));
    }

    /** endConnection: no service is bound here, so there is nothing to release. */
    public void c() {
    }

    /** acknowledgePurchase */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = result(StandIn.acknowledge(params.token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.a(result));
    }

    /** consumeAsync */
    public void b(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = result(StandIn.consume(params.token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        post(() -> listener.a(result, params.token));
    }

    /** launchBillingFlow: an owned item is refused; otherwise nobody pays, so the flow ends cancelled. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        if (StandIn.owned.containsKey(params.skuDetails.f()))
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        post(() -> listener.a(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    /** queryPurchaseHistoryAsync: one record per purchase the store was given, consumed or not. */
    public void f(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        if ("inapp".equals(skuType))
            for (int i = StandIn.history.size(); i > 0; i--) records.add(new PurchaseHistoryRecord());
        post(() -> listener.a(result(BillingResponseCode.OK), records));
    }

    /** queryPurchases: the products of the list are all in-app products ("inapp"). */
    public Purchase.PurchasesResult g(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        if ("inapp".equals(skuType))
            for (StandIn.Held held : StandIn.owned.values()) purchases.add(held.toPurchase(context.getPackageName()));
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    /** querySkuDetailsAsync */
    public void h(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        if ("inapp".equals(params.type))
            for (String[] p : StoreProducts.all())
                if (params.skus.contains(p[StoreProducts.SKU])) details.add(new SkuDetails(p, params.type));
        post(() -> listener.a(result(BillingResponseCode.OK), details));
    }
}
