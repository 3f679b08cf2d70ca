/*
 * Handles the answer to a purchase acknowledgement on behalf of one GooglePayManager and one
 * purchase. A failure reports pay result 0 with the response code, and shows a failure toast while
 * an order is configured. Success follows the same steps as the manager's consume success path: it
 * records the purchase with status "2", sends it over the socket and through dataMgr, saves its
 * encoded JSON, shows a success toast and then moves on to the next queued purchase or closes the
 * waiting dialog. Manager state is reached through static accessors.
 */
package com.brivador;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;

public class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    final Purchase purchase;
    final GooglePayManager payManager;

    PurchaseAcknowledgeListener(GooglePayManager gPayManager,Purchase purchase){
        this.payManager = gPayManager;
        this.purchase=purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Logger.log("GgEntryEx","acknowledgePurchase: " + responseCode + " " + billingResult.getDebugMessage()+" "+purchase.getOriginalJson());
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Logger.log("GgEntryEx","acknowledgePurchase Error while consuming: " + responseCode);
            // After splitting on "|||", the caller sees rsltCode "OnConsume" and the numeric
            // response code as rsltDesc.
            this.payManager.onPayResult(0,GooglePayManager.sdkv,"OnConsume|||"+responseCode);
            if(this.payManager.orderData!=null) {
                GooglePayManager.showToastOf(this.payManager,this.payManager.activity.getString(ResUtil.getStringId(this.payManager.activity, "sdk_order_handle_fail")));
            }
        } else {
            Logger.log("GgEntryEx","acknowledgePurchase Consumption successful. Provisioning.");

            final String _sign = purchase.getSignature();
            final String _org = purchase.getOriginalJson();
            final String sku = purchase.getSku();
            final String _orderid = GooglePayManager.getOrderKey(purchase);

            HashMap<String, String> item = new HashMap<String, String>();
            item.put("orderid", _orderid);
            item.put("sku", sku);
            item.put("sign", _sign);
            item.put("org", _org);
            item.put("status", "2");
            item.put("userid", GooglePayManager.getUserId(this.payManager));
            item.put("price", this.payManager.price);
            item.put("paypoint", GooglePayManager.getPayPoint(this.payManager));
            this.payManager.dataMgr.addItem(item);
            this.payManager.uploadSockData("consume",item);

            CommonUtils.savePref(this.payManager.activity, "ggp_org", CommonUtils.encodeString(_org));
            this.payManager.dataMgr.uploadItemByOrderid(item);

            GooglePayManager.showToastOf(this.payManager,this.payManager.activity.getString(ResUtil.getStringId(this.payManager.activity, "sdk_order_handle_ok")));
            // The acknowledged purchase may still be in the queue, because the manager removes the
            // current one only on the next procNextPurchase call. That call also consumes the
            // following purchase.
            if (GooglePayManager.getPurchaseCount(this.payManager)>0){
                GooglePayManager.consumeNextPurchaseOf(this.payManager);
            }else if(GooglePayManager.getWaitingDialog(this.payManager)!=null && GooglePayManager.getWaitingDialog(this.payManager).isShowing()){
                this.payManager.dismissWaitingDialog();
            }
            Logger.log("GgEntryEx","acknowledgePurchase End consumption flow.");
        }
    }
}
