/*
 * Holds one store purchase record in public final fields: type, receipt id, SKU list and its first
 * entry, time, state, token, raw receipt JSON and user id. AmazonBillingService fills these in
 * from Amazon receipts. Equality compares most fields and treats the SKU lists as sets. The hash
 * uses only the token, which matches equality because equal purchases have equal tokens.
 */
package com.alsaro.billing;

import java.util.List;
import java.util.Objects;

public class Purchase {
    public enum Type {
        INAPP,
        SUBSCRIPTION
    }

    public final String sku;
    public final Type type;
    public final String receiptId;
    public final String extraId;
    public final List<String> skus;
    /**
     * AmazonBillingService sets this to 2 for a canceled receipt and to 1 otherwise.
     */
    public final int state;
    public final long purchaseTime;
    public final String token;
    public final String receiptJson;
    public final String userId;

    public Purchase(
            final Type _type, final String _receiptId, final String _extraId, final List<String> _skus,
            long _purchaseTime, int _state, final String _userEmail, final String _token, final String _receiptJson, final String _userId) {
        type = _type;
        receiptId = _receiptId;
        extraId = _extraId;
        skus = _skus;
        // The first SKU, or "" if the list is empty. The list itself must not be null.
        sku = skus.stream().findFirst().orElse("");
        purchaseTime = _purchaseTime;
        state = _state;
        token = _token;
        receiptJson = _receiptJson;
        userId = _userId;
    }

    /**
     * Converts the type to "inapp" or "subs".
     */
    public static String toTypeName(Type type) {
        switch (type) {
            case INAPP:
                return "inapp";
            case SUBSCRIPTION:
                return "subs";
        }
        return "unknown";
    }

    public String getTypeName() {
        return toTypeName(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Purchase purchaseInfo = (Purchase) obj;
        // The two containsAll checks ignore SKU order and duplicates, so [a, b] equals [b, a].
        // receiptId and token must be non-null on this object, or the call throws a
        // NullPointerException.
        return purchaseTime == purchaseInfo.purchaseTime && state == purchaseInfo.state && type == purchaseInfo.type && receiptId.equals(purchaseInfo.receiptId) &&
                Objects.equals(extraId, purchaseInfo.extraId) && skus.containsAll(purchaseInfo.skus) &&
                purchaseInfo.skus.containsAll(skus) && token.equals(purchaseInfo.token);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token);
    }

    @Override
    public String toString() {
        // The text shows the type name and the raw receipt JSON.
        return "PurchaseInfo(type:" + getTypeName() + "):" + receiptJson;
    }
}
