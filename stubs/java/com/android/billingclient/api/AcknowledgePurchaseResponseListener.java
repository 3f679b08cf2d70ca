/*
 * Stand-in for the Play Billing Library 3: AcknowledgePurchaseResponseListener answers an
 * acknowledge request.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
