/*
 * Stand-in for the Play Billing Library 3: SkuDetails describes one SKU the store knows.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
