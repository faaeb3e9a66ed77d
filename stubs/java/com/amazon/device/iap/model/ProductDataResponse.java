// Stand-in for Amazon IAP's ProductDataResponse: the products found, by sku.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    /**
     * Only SUCCESSFUL here; Amazon's also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL }

    private final RequestStatus status;
    private final Map<String, Product> products;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        this.status = status;
        this.products = products;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return products;
    }
}
