/*
 * Connects Amazon Appstore in-app purchasing to the BillingService contract. The constructor
 * registers a listener, and the SDK delivers each response to it later; the listener passes each
 * one to a handle method. Owned purchases and product details are cached in maps keyed by SKU.
 * Purchase outcomes go to the inherited pendingResults. Purchase-update queries are tracked by
 * RequestId so paged replies can be chained, with the caller's callback run once at the end and
 * followed by a product-data refresh.
 */
package com.alsaro.billing;

import android.app.Activity;
import android.content.Context;

import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.util.AppUtils;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingService extends BillingService {
    /**
     * Passed as the reset flag to getPurchaseUpdates. It is true until one full update pass ends,
     * so the first pass asks for every receipt and later passes ask only for changes.
     */
    private boolean resetOnQuery = true;
    /**
     * Keyed by receipt SKU, so a later receipt for the same SKU replaces the earlier one. Entries
     * are never removed.
     */
    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    private final Map<String, SkuInfo> products = new ConcurrentHashMap<>();
    private final PurchasingListener listener = new PurchasingListener() {
        @Override
        public void onProductDataResponse(final ProductDataResponse productDataResponse) {
            handleProductData(productDataResponse);
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            handlePurchaseResponse(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
            handlePurchaseUpdates(purchaseUpdatesResponse);
        }

        @Override
        public void onUserDataResponse(final UserDataResponse userDataResponse) {
            handleUserData(userDataResponse);
        }
    };
    /**
     * Maps each outstanding purchase-updates request to the caller's callback. When a reply has
     * more pages, the entry moves to the id of the follow-up request.
     */
    private final HashMap<RequestId, PurchaseUpdatesCallback> pendingCallbacks = new HashMap<>();

    public AmazonBillingService(Context context) {
        PurchasingService.registerListener(context, listener);
        // The reply arrives in handleUserData, which stores the store user id and marketplace in
        // AppCore.
        PurchasingService.getUserData();
    }

    /**
     * Subscriptions map to SUBSCRIPTION and everything else to INAPP. The extra id, email and
     * token are all "". The state is 2 for a canceled receipt and 1 otherwise, and the time is the
     * purchase date in epoch milliseconds.
     */
    private Purchase buildPurchase(final Receipt receipt, final UserData userData) {
        var pi = new Purchase(receipt.getProductType() == ProductType.SUBSCRIPTION ? Purchase.Type.SUBSCRIPTION : Purchase.Type.INAPP,
                receipt.getReceiptId(), "", Collections.singletonList(receipt.getSku()),
                receipt.getPurchaseDate().getTime(), receipt.isCanceled() ? 2 : 1,
                "", "", receipt.toJSON().toString(),
                userData.getUserId());
        return pi;
    }

    /**
     * On failure, the earlier product cache is kept unchanged. The micros price is taken from the
     * display string: "$2.50" keeps only digits and dots, giving "2.50", then 2.5 * 1e6 = 2500000.
     * The currency is always "USD".
     */
    private void handleProductData(final ProductDataResponse productDataResponse) {
        if (productDataResponse.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            AppLog.errorFor(this, "Failed to get data for skus");
            return;
        }
        for (var product : productDataResponse.getProductData().values()) {
            var skuDetails = new SkuInfo(
                    product.getProductType() == ProductType.SUBSCRIPTION ? Purchase.Type.SUBSCRIPTION : Purchase.Type.INAPP,
                    product.getSku(),
                    product.getProductType() == ProductType.SUBSCRIPTION ? "subscription" : product.getProductType() == ProductType.CONSUMABLE ? "consumable" : "entitlement",
                    product.getPrice(),
                    "USD",
                    product.getTitle(), product.getDescription(), "", (long) (AppUtils.toDouble(product.getPrice().replaceAll("[^0-9.]", "")) * 1e6));
            // A later reply for the same SKU replaces its entry.
            products.put(skuDetails.sku, skuDetails);
        }
    }

    /**
     * Every status posts exactly one result to pendingResults. Only SUCCESSFUL stores a receipt;
     * ALREADY_PURCHASED also counts as success but only refreshes product data.
     */
    private void handlePurchaseResponse(final PurchaseResponse response) {
        final RequestId requestId = response.getRequestId();
        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {
                final Receipt receipt = response.getReceipt();
                var pi = buildPurchase(receipt, response.getUserData());
                purchases.put(receipt.getSku(), pi);
                pendingResults.postSuccess();
                break;
            }
            case ALREADY_PURCHASED:
                AppLog.infoFor(this, "Unable to purchase item, Amazon says item has already been purchased");
                queryProductDetails();
                pendingResults.postSuccess();
                break;

            case INVALID_SKU:
                AppLog.infoFor(this, "Unable to purchase item, Amazon says item is unavailable");
                pendingResults.postFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "incomplete purchase");
                break;
            case NOT_SUPPORTED:
                AppLog.infoFor(this, "Unable to purchase item, Amazon claims no support");
                pendingResults.postFailure(PurchaseResult.ResultCode.STORE_UNAVAILABLE, "store not available");
                break;
            default:
                AppLog.infoFor(this, "Unable to purchase item, Amazon reports failure");
                pendingResults.postFailure(PurchaseResult.ResultCode.PURCHASE_FAILED, "incomplete purchase");
                break;
        }
    }

    /**
     * Each page's receipts are merged into purchases. Statuses other than SUCCESSFUL leave the
     * callback in pendingCallbacks and never call it.
     */
    private void handlePurchaseUpdates(final PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL: {
                for (var receipt : response.getReceipts()) {
                    purchases.put(receipt.getSku(), buildPurchase(receipt, response.getUserData()));
                }
                // The callback is null when no queryPurchaseUpdates call registered this request
                // id, hence the check below.
                var callback = pendingCallbacks.remove(response.getRequestId());
                if (response.hasMore()) {
                    // The same reset flag is reused, so every page of one pass asks for the same
                    // range.
                    pendingCallbacks.put(PurchasingService.getPurchaseUpdates(resetOnQuery), callback);
                } else {
                    // Cleared only after the last page, so later queries fetch only changes.
                    resetOnQuery = false;
                    if (callback != null) callback.onComplete();
                    queryProductDetails();
                }
                break;
            }
            case FAILED:
                AppLog.errorFor(this, "Amazon IAP query failed");
                break;
        }
    }

    /**
     * A failed or unsupported request leaves the AppCore store id as it was.
     */
    private void handleUserData(final UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                AppCore.getInstance().setStoreIdAndName(response.getUserData().getUserId(), response.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }

    /**
     * Asks for product data for every owned SKU plus AppCore's getOfferedSkus(). When that union
     * is empty, no request is sent.
     */
    private void queryProductDetails() {
        final Set<String> skus = new HashSet<>();
        skus.addAll(purchases.keySet());
        // The set merges SKUs that are both owned and offered, so each is requested once.
        skus.addAll(AppCore.getInstance().getOfferedSkus());

        if (skus.size() == 0) {
            AppLog.debugFor(this, "querySkuDetails: nothing to do because there are no SKUs.");
        } else {
            PurchasingService.getProductData(skus);
        }
    }

    /**
     * Reports the receipt as fulfilled to Amazon and posts success. The purchase stays in the
     * cache.
     */
    @Override
    public void fulfill(final Purchase purchaseInfo) {
        PurchasingService.notifyFulfillment(purchaseInfo.receiptId, FulfillmentResult.FULFILLED);
        pendingResults.postSuccess();
    }

    /**
     * Returns null for a SKU with no cached receipt.
     */
    public Purchase getPurchase(final String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns a new list, so callers can change it without touching the cache. Order follows the
     * map and is not fixed.
     */
    public List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public SkuInfo getProduct(final String productId) {
        return products.get(productId);
    }

    /**
     * The callback runs after the last page of replies, in handlePurchaseUpdates.
     */
    @Override
    public void queryPurchaseUpdates(final PurchaseUpdatesCallback callback) {
        final RequestId requestId = PurchasingService.getPurchaseUpdates(resetOnQuery);
        pendingCallbacks.put(requestId, callback);
    }

    /**
     * Only the SKU is sent. The outcome arrives later in handlePurchaseResponse, which posts it to
     * pendingResults.
     */
    @Override
    public void purchase(Activity context, final String itemId, final String _developerPayload) {
        PurchasingService.purchase(itemId);
    }
}
