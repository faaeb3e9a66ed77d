// Part of the stand-in for Google Play Billing: the store's purchases, and the test hook. The store
// answers unpaid; only a test's own grantPurchase gives it a purchase, and that purchase's signature
// is random bytes, as the stand-in has no signing key, so the app's signature check refuses it.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StoreProducts;

public final class StandIn {
    static final class Held {
        final String sku, orderId, token, signature;
        final long time = System.currentTimeMillis();
        volatile boolean acknowledged;

        Held(String sku) {
            byte[] signature = new byte[256];
            RANDOM.nextBytes(signature);
            this.sku = sku;
            this.orderId = "GPA." + (1000 + RANDOM.nextInt(9000)) + "-" + (1000 + RANDOM.nextInt(9000));
            this.token = UUID.randomUUID().toString();
            this.signature = Base64.encodeToString(signature, Base64.NO_WRAP);
        }

        Purchase toPurchase(String packageName) {
            return new Purchase(new JSONObject(Map.of("orderId", orderId, "packageName", packageName, "productId", sku,
                    "purchaseTime", time, "purchaseToken", token, "acknowledged", acknowledged)), signature);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Owned purchases, by sku. */
    static final Map<String, Held> owned = new ConcurrentHashMap<>();
    /** Every purchase given since the last reset, consumed ones too. */
    static final List<Held> history = new CopyOnWriteArrayList<>();

    private StandIn() {}

    /** Test hook: the store now holds a purchase of sku (a product of the list), owned and not yet acknowledged. */
    public static void grantPurchase(String sku) {
        if (StoreProducts.find(sku) == null) throw new IllegalArgumentException("not in the product list: " + sku);
        Held held = new Held(sku);
        owned.put(sku, held);
        history.add(held);
    }

    /** Test hook: the store holds no purchases again. */
    public static void reset() {
        owned.clear();
        history.clear();
    }

    static boolean acknowledge(String token) {
        for (Held held : owned.values()) if (held.token.equals(token)) return held.acknowledged = true;
        return false;
    }

    static boolean consume(String token) {
        return owned.values().removeIf(held -> held.token.equals(token));
    }
}
