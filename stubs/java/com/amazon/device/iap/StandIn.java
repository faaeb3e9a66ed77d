// Part of the stand-in for Amazon IAP: the store's user and receipts, and the test hook. The store
// answers unpaid; only a test's own grantPurchase gives it a receipt.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StoreProducts;

public final class StandIn {
    /** The device's store account. */
    static final UserData USER = new UserData("standin-" + UUID.randomUUID(), "US");
    /** Receipts the store holds, by sku. */
    static final Map<String, Receipt> receipts = new ConcurrentHashMap<>();

    private StandIn() {}

    /** Test hook: the store now holds a receipt for sku (a product of the list), bought now. */
    public static void grantPurchase(String sku) {
        String[] p = StoreProducts.find(sku);
        if (p == null) throw new IllegalArgumentException("not in the product list: " + sku);
        receipts.put(sku, new Receipt(UUID.randomUUID().toString(), sku, type(p), new Date()));
    }

    /** Test hook: the store holds no receipts again. */
    public static void reset() {
        receipts.clear();
    }

    /** The list's "permanent" products are entitlements; the others are bought again and again. */
    static ProductType type(String[] p) {
        return "permanent".equals(p[StoreProducts.KIND]) ? ProductType.ENTITLEMENT : ProductType.CONSUMABLE;
    }
}
