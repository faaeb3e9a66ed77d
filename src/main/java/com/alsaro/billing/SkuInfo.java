/*
 * Holds the fixed product details for one sku, including the raw JSON that GoogleBillingProvider
 * uses to start a purchase flow. The two with-methods return copies that differ only in title, or
 * this same object when nothing would change.
 */
package com.alsaro.billing;

import com.alsaro.util.AppUtils;

public class SkuInfo {
    public final String sku;
    public final String price;
    public final String title;
    public final String description;
    public final String json;
    public final String priceCurrencyCode;
    public final String freeTrialPeriod;
    public final long priceAmountMicros;
    public final Purchase.Type type;

    public SkuInfo(Purchase.Type type, String sku, String price, String priceCurrencyCode, String freeTrialPeriod, String title, String description, String json, long priceMicros) {
        this.type = type;
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.freeTrialPeriod = freeTrialPeriod;
        this.title = title;
        this.description = description;
        this.json = json;
        this.priceAmountMicros = priceMicros;
    }

    /**
     * Cuts the title at the first "(" and trims the rest, so "Pro (App)" becomes "Pro". An empty
     * title, a title with no "(" and a title that starts with "(" all come back unchanged as this
     * object.
     */
    public SkuInfo withoutTitleSuffix(String delimiter) {
        if (AppUtils.isEmpty(title)) {
            return this;
        }
        int suffixStart = title.indexOf("(");
        if (suffixStart <= 0) {
            return this;
        }
        return new SkuInfo(
                type,
                sku,
                price,
                priceCurrencyCode,
                freeTrialPeriod,
                title.substring(0, suffixStart).trim(),
                description,
                json,
                priceAmountMicros);
    }

    /**
     * Returns this object when the new title is empty or equal to the current one, so no copy is
     * made in those cases.
     */
    public SkuInfo withTitle(String title) {
        if (AppUtils.isEmpty(title)) {
            return this;
        }
        if (AppUtils.equalsNullable(this.title, title)) {
            return this;
        }
        return new SkuInfo(
                type,
                sku,
                price,
                priceCurrencyCode,
                freeTrialPeriod,
                title,
                description,
                json,
                priceAmountMicros);
    }

    @Override
    public String toString() {
        // Only the JSON appears in the text, so log lines show the raw details.
        return "SkuDetails:" + json;
    }
}
