/*
 * Stand-in for the Play Billing Library 3: PurchasesUpdatedListener hears the outcome of a purchase
 * screen.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
