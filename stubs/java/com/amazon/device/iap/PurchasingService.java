// Stand-in for Amazon IAP's PurchasingService. The store is this machine's product list
// (standin.StoreProducts) and the receipts a test gave it (StandIn); it answers unpaid, and each
// request's response reaches the registered listener on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import standin.StoreProducts;

public final class PurchasingService {
    private static volatile PurchasingListener listener;

    private PurchasingService() {}

    private static RequestId post(RequestId id, Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
        return id;
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.listener = listener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        return post(id, () -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, StandIn.USER)));
    }

    /** Every receipt the store holds, in one page, whether or not reset asks for the full history. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                StandIn.USER, new ArrayList<>(StandIn.receipts.values()), false);
        return post(id, () -> listener.onPurchaseUpdatesResponse(response));
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        for (String[] p : StoreProducts.all())
            if (skus.contains(p[StoreProducts.SKU]))
                products.put(p[StoreProducts.SKU], new Product(p[StoreProducts.SKU], StandIn.type(p), StoreProducts.price(p),
                        p[StoreProducts.TITLE], p[StoreProducts.DESCRIPTION]));
        ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        return post(id, () -> listener.onProductDataResponse(response));
    }

    /** An owned entitlement is already purchased; otherwise nobody pays, so the purchase fails. */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        String[] p = StoreProducts.find(sku);
        PurchaseResponse.RequestStatus status = p == null ? PurchaseResponse.RequestStatus.INVALID_SKU
                : StandIn.type(p) == ProductType.ENTITLEMENT && StandIn.receipts.containsKey(sku) ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED
                : PurchaseResponse.RequestStatus.FAILED;
        PurchaseResponse response = new PurchaseResponse(id, status, StandIn.USER, null);
        return post(id, () -> listener.onPurchaseResponse(response));
    }

    /** A fulfilled consumable leaves the store's receipts; an entitlement stays owned. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED)
            StandIn.receipts.values().removeIf(r -> r.getReceiptId().equals(receiptId) && r.getProductType() == ProductType.CONSUMABLE);
    }
}
