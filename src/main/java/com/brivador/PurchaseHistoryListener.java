/*
 * Turns a purchase-history answer into Purchase objects and passes those in the purchased state
 * that also pass a validity check to the manager's processPurchases, which queues and consumes
 * them. A record is dropped only when its orderId is non-empty, differs from the one stored under
 * "gokp_<productId>", and its purchaseTime is 0 or missing. The waiting dialog is closed whatever
 * the response code, and codes other than OK only log.
 */
package com.brivador;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PurchaseHistoryListener implements PurchaseHistoryResponseListener {
	final GooglePayManager payManager;

	PurchaseHistoryListener(GooglePayManager gPayManager){
		payManager = gPayManager;
	}

	@Override
	public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> historyRecordList) {

		try{
			if(billingResult==null){
				payManager.dismissWaitingDialog();
				Logger.log("GgEntryEx","onPurchasesUpdated: null BillingResult");
				return;
			}
			payManager.dismissWaitingDialog();
			int responseCode = billingResult.getResponseCode();
			String debugMessage = billingResult.getDebugMessage();
			Logger.log("GgEntryEx","onPurchasesUpdated: responseCode="+responseCode,"debugMessage="+debugMessage);
			switch (responseCode) {
			case BillingClient.BillingResponseCode.OK:
				if (historyRecordList == null) {
					Logger.log("GgEntryEx","onPurchasesUpdated: null purchase list");
					// A null list still goes through processPurchases, which logs and closes the
					// dialog.
					GooglePayManager.processPurchasesOf(this.payManager,null);
				} else { // if item is purchased
					List<Purchase> pList = new ArrayList<Purchase>();
					for (final PurchaseHistoryRecord historyRecord : historyRecordList) {
						String org = historyRecord.getOriginalJson();
						boolean isValid = true;
						String _orderid = "";
						String pkg = "";
						try{
							JSONObject pjson=new JSONObject(org);
							if (pjson!=JSONObject.NULL){
								_orderid=pjson.optString("orderId");
								pkg=pjson.optString("productId");
								long purchaseTime = pjson.optLong("purchaseTime");
								String orderIdInEnv = CommonUtils.getPref(payManager.activity,"gokp_"+pkg,"");
								// Example: orderId "GPA.1", nothing stored and purchaseTime 0
								// drops the record, but any positive purchaseTime keeps it. If the
								// JSON fails to parse, isValid stays true.
								if (!CommonUtils.isEmpty(_orderid) && !_orderid.equals(orderIdInEnv) && purchaseTime<=0){
									isValid = false;
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}

						Logger.log("GgEntryEx","queryHisory: purchase item info:",pkg,_orderid,isValid+"");

						// The Purchase is rebuilt from the history JSON and signature, and its
						// purchase state is read from that JSON.
						Purchase purchase = new Purchase(org,historyRecord.getSignature());
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isValid) {
							Logger.log("GgEntryEx","queryHisory: add purchase",pkg,_orderid);
							pList.add(purchase);
						}

					}
					// An empty list leaves the queue size unchanged, so processPurchases only
					// closes the waiting dialog.
					GooglePayManager.processPurchasesOf(this.payManager,pList);
				}
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				Logger.log("GgEntryEx","onPurchasesUpdated: User canceled the purchase");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				Logger.log("GgEntryEx","onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
