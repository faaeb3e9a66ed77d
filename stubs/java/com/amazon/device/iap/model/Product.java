// Stand-in for Amazon IAP's Product: a product's details, its price as text such as "$1.99".
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, price, title, description;
    private final ProductType type;

    /**
     * Takes each field directly and checks none of them, unlike the library, which builds a
     * Product from its internal builder.
     */
    public Product(String sku, ProductType type, String price, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
