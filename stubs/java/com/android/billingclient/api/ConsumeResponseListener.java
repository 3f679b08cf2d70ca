/*
 * Stand-in for the Play Billing Library 3: ConsumeResponseListener answers a consume request with
 * the purchase token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
