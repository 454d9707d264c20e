// Stand-in for the Play Billing client's product details (no store here: the title is the sku).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String type;

    public SkuDetails(String sku, String title, String type) {
        this.sku = sku;
        this.title = title;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
