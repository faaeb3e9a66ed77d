/*
 * Implements BillingService with no store behind it. Lookups return null or an empty list,
 * purchase requests fail with STORE_UNAVAILABLE, and fulfillment succeeds at once.
 */
package com.alsaro.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnconfiguredBillingProvider extends BillingService {
    @Override
    public Purchase getPurchase(String sku) {
        return null;
    }

    @Override
    public List<Purchase> getPurchases() {
        return new ArrayList<>();
    }

    @Override
    public SkuInfo getProduct(String sku) {
        return null;
    }

    @Override
    public void queryPurchaseUpdates(PurchaseUpdatesCallback callback) {
        // do nothing by default
    }

    @Override
    public void purchase(Activity activity, String sku, String offerId) {
        pendingResults.postFailure(PurchaseResult.ResultCode.STORE_UNAVAILABLE, "Purchasing not configured");
    }

    @Override
    public void fulfill(Purchase item) {
        // There is nothing to consume, so the pending result succeeds straight away.
        pendingResults.postSuccess();
    }
}
