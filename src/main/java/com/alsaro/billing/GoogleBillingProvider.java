/*
 * Connects to the Play Billing client for one purchase type and keeps an in-memory view of owned
 * purchases and product details that the BillingService methods read from. Public requests such as
 * purchase and queryPurchaseUpdates go through runWhenConnected, which runs them at once when
 * connected or queues them until the connection listener reports success. Purchases from a
 * purchase flow or a query pass through handlePurchase, which checks the signature and then either
 * stores them or acknowledges them and stores them later. Outcomes reach callers through
 * pendingResults as success or failure. requestCounter tags each connection so callbacks from an
 * older client can be told apart from the current one.
 */
package com.alsaro.billing;

import com.alsaro.faxreceive.R;

import android.app.Activity;
import android.content.Context;

import com.alsaro.AppContext;
import com.alsaro.AppCore;
import com.alsaro.AppLog;
import com.alsaro.billing.Purchase.Type;
import com.alsaro.billing.PurchaseResult.ResultCode;
import com.alsaro.util.AppUtils;
import com.alsaro.util.BooleanCallback;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import security.SignatureVerifier;

public class GoogleBillingProvider extends BillingService {
    /**
     * connect() builds a new client each time it gets past its five-second throttle, so this field
     * always refers to the most recently built one.
     */
    private BillingClient billingClient;
    /**
     * Raised by each connect() and then read as the id of the current connection. It starts at
     * 1000, so the first connect() makes it 1001 and the next 1002; a listener created with 1001
     * then sees a mismatch and treats its connection as stale.
     */
    private int requestCounter = 1000;
    /**
     * Set true only by the listener of the current connection and set false by that listener's
     * other callback; isConnected and runWhenConnected read it.
     */
    private boolean connected = false;

    /**
     * Owned purchases keyed by sku, filled by handlePurchase and onAcknowledged and cleared per
     * sku by onConsumed. A later purchase of the same sku replaces the earlier entry.
     */
    private final Map<String, Purchase> purchases = new ConcurrentHashMap<>();
    /**
     * Product details keyed by sku, filled only by onSkuDetailsResult. launchPurchase refuses to
     * start a flow for a sku that is missing here.
     */
    private final Map<String, SkuInfo> skuDetailsCache = new ConcurrentHashMap<>();
    /**
     * Callbacks added by runWhenConnected while not connected; the connection listener runs each
     * of them when a current connection succeeds.
     */
    private final List<PurchaseUpdatesCallback> pendingCallbacks = new ArrayList<>();
    /**
     * Either "inapp" or "subs", fixed in the constructor and passed to the client calls in
     * fetchPurchases and fetchSkuDetails.
     */
    private final String skuType;
    private final Type purchaseType;

    /**
     * Key handed to SignatureVerifier for every purchase in handlePurchase; a purchase that fails
     * the check is logged and dropped.
     */
    private final String publicKey;
    /**
     * Earliest moment connect() may build a new client. Each pass pushes it five seconds ahead, so
     * calls inside that window return without doing anything. It starts at the current time, so
     * the constructor's connect() always proceeds.
     */
    private Instant nextConnectTime = Instant.now();

    /**
     * Empty completion callback used by scheduleNoOp.
     */
    private static void noOp() {}

    /**
     * Any type other than INAPP maps to "subs". The first connection is started right away, before
     * any request can be queued.
     */
    public GoogleBillingProvider(Context context, String publicKey, Type purchaseType) {
        AppLog.debugFor(this, "Billing created for " + Purchase.toTypeName(purchaseType));
        this.purchaseType = purchaseType;
        this.skuType = (this.purchaseType == Type.INAPP) ? "inapp" : "subs";
        this.publicKey = publicKey;
        connect();
    }

    /**
     * Ignores purchases whose state is not PURCHASED and verifies the signature before building a
     * local Purchase. Which of the two branches below runs decides when the purchase reaches the
     * cache. Any exception is logged and the purchase is skipped.
     */
    private void handlePurchase(Type purchaseType, com.android.billingclient.api.Purchase googlePurchase) {
        if (googlePurchase.e() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
            return;
        try {
            AppLog.debugFor(this, "Adding purchase: " + googlePurchase.c());
            AppLog.debugFor(this, "Purchase sig: " + googlePurchase.h());
            if (!SignatureVerifier.verify(publicKey, googlePurchase.c(), googlePurchase.h())) {
                AppLog.errorFor(this, "Purchase signature verification **FAILED**. Not adding purchased item.");
                AppLog.errorFor(this, "   Purchase data: " + googlePurchase.c());
                AppLog.errorFor(this, "   Signature: " + googlePurchase.h());
                return;
            }
            // The same two strings that passed the signature check are copied into the Purchase,
            // so they stay together with the other copied fields.
            Purchase purchase = new Purchase(purchaseType,
                    AppUtils.defaultIfEmpty(googlePurchase.b(), AppUtils.ellipsize(googlePurchase.g(), 24, "")),
                    googlePurchase.d(),
                    googlePurchase.i(),
                    googlePurchase.f(),
                    googlePurchase.e(),
                    googlePurchase.a(),
                    googlePurchase.g(),
                    googlePurchase.c(),
                    googlePurchase.h());

            if (googlePurchase.j()) {
                // don't need to acknowledge, already done
                AppLog.infoFor(this, "Existing owned sku " + purchase.sku);
                purchases.put(purchase.sku, purchase);
            } else {
                // have to do the acknowledgement request
                // Acknowledge the purchase
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .b(googlePurchase.g())
                                .a();
                // The listener captures the local purchase, so onAcknowledged can store it and
                // post success without looking it up again.
                billingClient.a(
                        acknowledgePurchaseParams,
                        billingResult -> onAcknowledged(purchase, billingResult));
            }
        }
        catch (Exception e) {
            AppLog.errorOnce(this, "Error parsing purchase", e);
        }
    }

    /**
     * Rebuilds the client with onPurchasesUpdated as its purchase listener and registers a state
     * listener tagged with a fresh id. Repeated calls inside the five-second window return early,
     * so several failure paths that schedule connect close together produce only one new client.
     */
    private void connect() {
        if (Instant.now().isBefore(nextConnectTime)) {
            return;
        }
        // Set before the client is built, so a quickly repeated call is rejected even if building
        // throws.
        nextConnectTime = Instant.now().plusSeconds(5);
        billingClient = BillingClient.e(AppContext.getInstance())
                .c(this::onPurchasesUpdated)
                .b()
                .a();

        // The id and the client are captured as finals, so the listener below compares against and
        // acts on the connection it was made for, not whatever the fields hold later.
        requestCounter++;
        final int requestId = requestCounter;
        final BillingClient billingClient = this.billingClient;

        AppLog.infoFor(this, "Billing service requested (" + requestId + ").");

        billingClient.i(new BillingClientStateListener() {
            @Override
            public void a() {
                AppLog.infoFor(this, "Billing service disconnected (" + requestId + ").");
                // A newer connect() has raised requestCounter since this listener was made, so
                // this older client must not touch the connected flag.
                if (requestId != requestCounter) {
                    // stale connection, close it
                    billingClient.c();
                    return;
                }
                connected = false;
            }

            @Override
            public void b(BillingResult billingResult) {
                AppLog.infoFor(this, "Billing service connected (" + requestId + ").");
                // Same staleness check as in the other callback; only the newest connection may
                // mark the provider connected and release the queued callbacks.
                if (requestId != requestCounter) {
                    // stale connection, close it
                    billingClient.c();
                    return;
                }
                connected = true;
                // Runs the queued callbacks in the order they were added; each one typically
                // starts a purchase or a purchase query.
                for (PurchaseUpdatesCallback callback : pendingCallbacks) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Needs both a connection and cached details for the sku; without either it posts
     * STORE_UNAVAILABLE, and a missing connection also schedules connect. ITEM_ALREADY_OWNED from
     * starting the flow refreshes purchases and then settles the result in onDuplicatePurchase.
     * Any other non-OK code fails and reconnects. OK leaves the outcome to onPurchasesUpdated.
     */
    private void launchPurchase(Activity activity, String sku, String offerId) {
        try {
            AppLog.infoFor(this, "Purchasing sku " + sku);
            if (!isConnected() || billingClient == null) {
                AppLog.errorFor(this, "Error purchasing sku " + sku + ", billing service NOT ready");
                pendingResults.postFailure(ResultCode.STORE_UNAVAILABLE,
                        AppContext.getInstance().getString(R.string.storeUnavailable));
                AppUtils.runDelayed(1, this::connect);
                return;
            }
            SkuInfo skuInfo = skuDetailsCache.get(sku);
            if (skuInfo == null) {
                AppLog.errorFor(this, "Error purchasing sku " + sku + ", item deatils not available");
                pendingResults.postFailure(ResultCode.STORE_UNAVAILABLE,
                        "Item not available for purchase");
                return;
            }

            int requestId = requestCounter;
            // The flow is built from the JSON stored in SkuInfo, so the details must already have
            // arrived through onSkuDetailsResult.
            BillingFlowParams flowParams = BillingFlowParams.b()
                    .b(new SkuDetails(skuInfo.json))
                    .a();
            int responseCode = billingClient.d(activity, flowParams).b();
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                AppLog.infoFor(this, "Duplicate purchase attempt, item already owned " + sku);
                queryPurchaseUpdates(() -> onDuplicatePurchase(sku));
            }
            else if (responseCode != BillingClient.BillingResponseCode.OK) {
                AppLog.errorFor(this, "Error purchasing sku " + sku + ", launchBillingFlow returned " + responseCode + " (" + requestId + ")");
                pendingResults.postFailure(ResultCode.STORE_UNAVAILABLE,
                        AppContext.getInstance().getString(R.string.storeUnavailable));
                AppUtils.runDelayed(1, this::connect);
            } else {
                // the response listener will handle success or failure
                AppLog.debugFor(this, "Launching buy intent for " + sku);
            }
        }
        catch (Exception e) {
            AppLog.errorFor(this, "Error purchasing sku " + sku + ", " + e.getMessage(), e);
            pendingResults.postFailure(ResultCode.PURCHASE_FAILED,
                    "Purchase Failed");
        }
    }

    /**
     * Reports true through the callback only when both requests return OK and a non-null list
     * arrives. Every other path, including not being connected or an exception, reports false.
     * Each returned purchase goes through handlePurchase, so acknowledgement requests may still be
     * outstanding when true is reported.
     */
    private void fetchPurchases(BooleanCallback callback) {
        try {
            final BillingClient billingClient = this.billingClient;
            if (!isConnected() || billingClient == null) {
                AppLog.errorFor(this, "Error querying purchases, billing service NOT ready");
                callback.onResult(false);
                return;
            }
            final int requestId = requestCounter;
            // query purchase history, then query purchases for the current list
            billingClient.f(skuType, new PurchaseHistoryResponseListener() {
                @Override
                public void a(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
                        AppLog.infoFor(this, "Error queryPurchaseHistoryAsync: "
                                + billingResult.a()
                                + " (" + requestId + ")");
                        callback.onResult(false);
                        return;
                    }
                    // Reads the current field rather than the local copy, so a reconnect between
                    // the two requests uses the newer client here.
                    com.android.billingclient.api.Purchase.PurchasesResult result =
                            GoogleBillingProvider.this.billingClient.g(skuType);
                    if (result.c() != BillingClient.BillingResponseCode.OK) {
                        AppLog.infoFor(this, "Error queryPurchases: "
                                + result.a().a()
                                + " (" + requestId + ")");
                        callback.onResult(false);
                        return;
                    }
                    // This local list shadows the purchases field; the field itself changes only
                    // inside handlePurchase and its acknowledgement callback.
                    List<com.android.billingclient.api.Purchase> purchases = result.b();
                    if (purchases == null) {
                        AppLog.infoFor(this, "No purchases found");
                        callback.onResult(false);
                        return;
                    }
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        handlePurchase(purchaseType, purchase);
                    }
                    callback.onResult(true);
                }
            });
        }
        catch (Exception e) {
            AppLog.errorFor(this, "Exception in getPurchases", e);
            callback.onResult(false);
        }
    }

    /**
     * Requests details for every owned sku plus the skus AppCore offers, so cached purchases and
     * offered items both get SkuInfo entries. The list may contain a sku twice when it is both
     * owned and offered.
     */
    private void querySkuDetails() {
        AppLog.debugFor(this, "Querying default SKU details.");
        ArrayList<String> items = new ArrayList<>();
        items.addAll(purchases.keySet());
        items.addAll(AppCore.getInstance().getOfferedSkus());

        fetchSkuDetails(items);
    }

    /**
     * Returns without a request when the list is empty. The captured id is used only for logging
     * in onSkuDetailsResult. Results arrive later, so the cache may not hold them right after this
     * returns.
     */
    private void fetchSkuDetails(List<String> items) {
        if (items.size() == 0) {
            AppLog.debugFor(this, "getSkuDetails: nothing to do because there are no SKUs.");
            return;
        }

        final int requestId = requestCounter;

        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.b(items).c(skuType);
        billingClient.h(params.a(), (b, l) -> onSkuDetailsResult(requestId, b, l));
    }

    /**
     * Starts a fresh purchase query with an empty callback, so a purchase whose acknowledgement
     * failed passes through handlePurchase again.
     */
    private void scheduleNoOp() {
        queryPurchaseUpdates(GoogleBillingProvider::noOp);
    }

    /**
     * On OK the purchase joins the cache and the pending result succeeds. On failure nothing is
     * stored and no result is posted here; the delayed re-query sends the purchase back through
     * handlePurchase, which can acknowledge it again.
     */
    private void onAcknowledged(Purchase purchase, BillingResult billingResult) {
        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
            int code = billingResult.b();
            String message = billingResult.a();
            AppLog.errorFor(GoogleBillingProvider.class, "Error acknowledging " + purchase.sku + ", " + code + ": " + message);
            // delay a sec and query purchases again
            AppUtils.runDelayed(1_000, this::scheduleNoOp);
        }
        else {
            AppLog.infoFor(this, "New owned sku " + purchase.sku);
            purchases.put(purchase.sku, purchase);
            pendingResults.postSuccess();
        }
    }

    /**
     * Runs after purchases have been re-queried. A sku now in the cache counts as a success;
     * otherwise the earlier purchase is treated as still pending and the request fails.
     */
    private void onDuplicatePurchase(String sku) {
        if (purchases.containsKey(sku)) {
            pendingResults.postSuccess();
        }
        else {
            AppLog.infoFor(this, "Duplicate item " + sku + " not found in purchases. Assuming purchase is pending.");
            pendingResults.postFailure(ResultCode.PURCHASE_FAILED,
                    "A previous purchase request is being processed.\n\n" +
                    "Additional purchases of the same item are not possible until the previous request has completed processing.");
        }
    }

    /**
     * A non-OK result schedules connect and leaves the cache unchanged, and a null list is only
     * logged. Each entry is converted to SkuInfo and stored under its sku, replacing older details
     * for the same sku.
     */
    private void onSkuDetailsResult(int requestId, BillingResult billingResult, List list) {
        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
            AppLog.infoFor(this, "Error getSkuDetails: " +
                    billingResult.a() +
                    " (" + requestId + ")");
            AppUtils.runDelayed(1L, this::connect);
            return;
        }
        if (list == null) {
            AppLog.infoFor(this, "getSkuDetails: no results returned");
            return;
        }

        for (SkuDetails detail : (List<SkuDetails>) list) {
            SkuInfo skuInfo = new SkuInfo(
                    purchaseType,
                    detail.f(),
                    detail.h(),
                    detail.d(),
                    detail.e(),
                    detail.g(),
                    detail.a(),
                    detail.c(),
                    detail.b());
            AppLog.debugFor(this, "Got sku details: " + skuInfo);
            skuDetailsCache.put(skuInfo.sku, skuInfo);
        }
    }

    /**
     * Completion for the re-query after a failed consume; the pending result is reported as
     * success.
     */
    private void onPurchaseFinished() {
        pendingResults.postSuccess();
    }

    /**
     * The sku is removed before the result is checked, so even a failed consume drops it. In that
     * case the follow-up query in the failure branch puts it back if the store still reports the
     * purchase.
     */
    private void onConsumed(String sku, int requestId, BillingResult billingResult, String outToken) {
        // we're done with queued purchase
        purchases.remove(sku);

        if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
            AppLog.errorFor(this, "Error consuming sku " + sku + ", code " + billingResult.b() + ", " + billingResult.a()
                    + " (" + requestId + ")");
            queryPurchaseUpdates(this::onPurchaseFinished);
        }
        else {
            AppLog.debugFor(this, "Successfully consumed sku: " + sku);
            pendingResults.postSuccess();
        }
    }

    private void onAlreadyOwned() {
        // treat an already owned item as a completed purchase
        pendingResults.postSuccess();
    }

    /**
     * Refreshes sku details after every purchase query, whatever its result, then runs the
     * caller's callback if there is one.
     */
    private void onPurchasesFetched(PurchaseUpdatesCallback callback, boolean result) {
        querySkuDetails();
        if (callback != null) {
            callback.onComplete();
        }
    }

    private void queryPurchasesThen(PurchaseUpdatesCallback callback) {
        AppLog.debugFor(this, "Querying purchases");
        fetchPurchases((r) -> onPurchasesFetched(callback, r));
    }

    private void launchPurchaseLater(Activity activity, String sku, String offerId) {
        launchPurchase(activity, sku, offerId);
    }

    /**
     * Reached through fulfill. Sends a consume request for the purchase token, with onConsumed as
     * the listener and the current id captured for its log line. An exception is logged and the
     * pending result is reported as success.
     */
    private void consumePurchase(Purchase purchasedItem) {
        try {
            String token = purchasedItem.token;

            String sku = purchasedItem.sku;

            AppLog.infoFor(this, "Consuming sku " + sku + ", token " + token);
            // These early returns leave pendingResults untouched. Only the exception path and
            // onConsumed complete them.
            if (!isConnected() || billingClient == null) {
                AppLog.errorFor(this, "Error consuming sku " + sku + ", billing service NOT ready");
                return;
            }
            if (AppUtils.isEmpty(token)) {
                AppLog.errorFor(this, "Error consuming sku " + sku + ", token is null");
                return;
            }
            final int requestId = requestCounter;
            ConsumeParams consumeParams = ConsumeParams.b()
                    .b(token)
                    .a();

            billingClient.b(consumeParams, (b, t) -> onConsumed(sku, requestId, b, t));
        }
        catch (Exception e) {
            AppLog.errorFor(this, "Error consuming purchase", e);
            pendingResults.postSuccess();
        }
    }

    /**
     * Listener for purchase results on each client. OK hands every purchase to handlePurchase,
     * which posts success only from onAcknowledged; a null list on OK fails. ITEM_ALREADY_OWNED
     * re-queries and then succeeds, ITEM_NOT_OWNED succeeds at once, and USER_CANCELED,
     * DEVELOPER_ERROR and ITEM_UNAVAILABLE fail with their own messages. Any other code schedules
     * connect and fails as store unavailable. Exceptions are only logged.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        AppLog.infoFor(this, "Processing billing result " + billingResult.b() + " " + billingResult.a());
        try {
            if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                if (purchases == null)
                {
                    AppLog.infoFor(this, "Empty purchases list");
                    pendingResults.postFailure(ResultCode.PURCHASE_FAILED, "Purchase not found");
                    return;
                }
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    handlePurchase(purchaseType, purchase);
                }
            } else if (billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED) {
                AppLog.infoFor(this, "User canceled purchase");
                pendingResults.postFailure(ResultCode.USER_CANCELED, "Payment declined or purchase canceled");
            } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                AppLog.infoFor(this, "Unable to purchase item, Google says item has already been purchased");
                queryPurchaseUpdates(this::onAlreadyOwned);
            } else if (billingResult.b() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                AppLog.infoFor(this, "Unable to purchase, Google claims developer error");
                pendingResults.postFailure(ResultCode.PURCHASE_FAILED, "Purchase rejected");
            } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                AppLog.infoFor(this, "Unable to purchase item, Google says item is unavailable");
                pendingResults.postFailure(ResultCode.PURCHASE_FAILED, "Item unavailable");
            } else if (billingResult.b() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                pendingResults.postSuccess();
            } else {
                // request a reconnect
                int requestId = requestCounter;
                AppLog.infoFor(this, "Reconnecting to billing due to response code: " + billingResult.b() + " (" + requestId + ")");
                AppUtils.runDelayed(1L, this::connect);
                pendingResults.postFailure(ResultCode.PURCHASE_FAILED,
                        AppContext.getInstance().getString(R.string.storeUnavailable));
            }
        } catch (Exception e) {
            AppLog.errorFor(this, "Error processing billing result", e);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Runs the callback immediately when connected; otherwise adds it to pendingCallbacks for the
     * connection listener to run.
     */
    public void runWhenConnected(PurchaseUpdatesCallback callback) {
        if (!connected) {
            // to run when connection established
            pendingCallbacks.add(callback);
        }
        else if (callback != null) {
            // already connected, run now
            callback.onComplete();
        }
    }

    @Override
    public void fulfill(Purchase item) {
        consumePurchase(item);
    }

    @Override
    public Purchase getPurchase(String sku) {
        // in memory cache, so return now
        return purchases.get(sku);
    }

    /**
     * A new list on each call, so callers can keep it while the map keeps changing.
     */
    @Override
    public List<Purchase> getPurchases() {
        // in memory cache, so return now
        return new ArrayList<>(purchases.values());
    }

    @Override
    public SkuInfo getProduct(String sku) {
        //in memory cache, may be null but can't fetch it right now
        SkuInfo item = skuDetailsCache.get(sku);
        if (item != null) {
            return item;
        }
        fetchSkuDetails(Collections.singletonList(sku));
        // not real async, still may be null here as it was just requested
        return skuDetailsCache.get(sku);
    }

    @Override
    public void queryPurchaseUpdates(PurchaseUpdatesCallback callback) {
        // wait for connection then run request
        runWhenConnected(() -> queryPurchasesThen(callback));
    }

    @Override
    public void purchase(Activity activity, String sku, String offerId) {
        // wait for connection then run request
        runWhenConnected(() -> launchPurchaseLater(activity, sku, offerId));
    }
}
