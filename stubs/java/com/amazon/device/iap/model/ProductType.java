// Stand-in for Amazon IAP's ProductType.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLEMENT, SUBSCRIPTION
}
