/*
 * Defines the operations each store backend implements. The constructor gives every backend a
 * pendingResults queue stored under a fixed settings key, so backends report purchase outcomes
 * there instead of returning them.
 */
package com.alsaro.billing;

import android.app.Activity;

import java.util.List;

import pending.PendingPurchaseResults;
import app.prefs.KeyedSettingStore;

public abstract class BillingService {
    public PendingPurchaseResults pendingResults;

    public BillingService()
    {
        pendingResults = new PendingPurchaseResults(new KeyedSettingStore("ASL_PENDING_PURCHASE_RESULTS"));
    }

    /**
     * Called after a purchase-updates query has received all of its pages.
     */
    public interface PurchaseUpdatesCallback {
        void onComplete();
    }

    public abstract void fulfill(Purchase purchase);
    public abstract Purchase getPurchase(final String productId);
    public abstract List<Purchase> getPurchases();
    public abstract SkuInfo getProduct(final String productId);
    public abstract void queryPurchaseUpdates(PurchaseUpdatesCallback callback);
    public abstract void purchase(Activity context, String itemId, String _developerPayload);
}
