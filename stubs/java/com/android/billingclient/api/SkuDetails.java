// Stand-in for Google Play Billing's SkuDetails: a product's details, kept as the store's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import standin.StoreProducts;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    SkuDetails(String[] p, String type) {
        json = new JSONObject(Map.of("productId", p[StoreProducts.SKU], "type", type,
                "price", StoreProducts.price(p), "price_amount_micros", Long.parseLong(p[StoreProducts.MICROS]),
                "price_currency_code", p[StoreProducts.CURRENCY],
                "title", p[StoreProducts.TITLE], "description", p[StoreProducts.DESCRIPTION]));
    }

    /** getDescription */
    public String a() {
        return json.optString("description");
    }

    /** getPriceAmountMicros */
    public long b() {
        return json.optLong("price_amount_micros");
    }

    /** getOriginalJson */
    public String c() {
        // Serializes the parsed object again, so key order and spacing may differ from the
        // constructor's string; Play Billing returns that original string as given.
        return json.toString();
    }

    /** getPrice, the price text such as "$1.99" */
    public String d() {
        return json.optString("price");
    }

    /** getPriceCurrencyCode */
    public String e() {
        return json.optString("price_currency_code");
    }

    /** getSku */
    public String f() {
        return json.optString("productId");
    }

    /** getTitle */
    public String g() {
        return json.optString("title");
    }

    /** getType */
    public String h() {
        return json.optString("type");
    }
}
