/*
 * Stand-in for the Play Billing Library 3: BillingClient plays the store on the device.
 * It connects at once, knows every non-blank SKU, and keeps the purchases that are made and not
 * yet consumed in one static list, the store's account, shared by every client (so a client built
 * at the next app start still sees them). Every answer reaches the app's listeners on the main
 * thread, posted to a Handler on the main looper.
 *
 * The user's answer on the purchase screen is "cancel" (USER_CANCELED, null list) unless sPaid
 * is true; then the purchase is made and delivered as OK with one Purchase.
 * Test hook: only tests set sPaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    /** Set by tests only: true makes the user pay on the purchase screen, false cancel. */
    public static boolean sPaid = false;

    /** The store's account: purchases made and not consumed yet. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static int orderCount = 0;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            list.addAll(owned);
        }
        return new Purchase.PurchasesResult(BillingResponseCode.OK, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params,
            final SkuDetailsResponseListener skuListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (sku != null && !sku.trim().isEmpty()) {
                details.add(new SkuDetails(sku));
            }
        }
        final BillingResult result = new BillingResult(BillingResponseCode.OK, "");
        post(() -> skuListener.onSkuDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        final boolean paid = sPaid;
        post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null);
                return;
            }
            Purchase purchase = makePurchase(params.getSku(), params.getObfuscatedAccountId());
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""),
                    Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(token)) {
                it.remove();
                code = BillingResponseCode.OK;
                break;
            }
        }
        final BillingResult result =
                new BillingResult(code, code == BillingResponseCode.OK ? "" : "Item not owned");
        post(() -> consumeListener.onConsumeResponse(result, token));
    }

    private static Purchase makePurchase(String sku, String obfuscatedAccountId) {
        try {
            orderCount++;
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + orderCount);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("obfuscatedAccountId", obfuscatedAccountId);
            json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            String originalJson = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes("UTF-8"));
            return new Purchase(originalJson, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
