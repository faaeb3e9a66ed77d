// Stand-in for Amazon IAP's Receipt.
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

public final class Receipt {
    private final String receiptId, sku;
    private final ProductType type;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, ProductType type, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.type = type;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return type;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    /** The stand-in store never cancels a receipt. */
    public boolean isCanceled() {
        // Amazon's isCanceled reports whether the purchase was cancelled; this fixed false never
        // does.
        return false;
    }

    public JSONObject toJSON() {
        return new JSONObject(Map.of("receiptId", receiptId, "sku", sku, "itemType", type.name(), "purchaseDate", purchaseDate.getTime()));
    }
}
