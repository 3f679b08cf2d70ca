/*
 * Robolectric tests that drive the Google Play payment path through GOOGLEEntry against the
 * BillingClient in the stubs, whose purchase screen cancels unless BillingClient.sPaid is set.
 * Each test first initialises the SDK, then pays an order string. Results sent to the game handler
 * are collected in results, the stored purchase records are read back from the "ggp_list"
 * preference, and server traffic is checked through the inherited requests(SYNC) and
 * server.sockMessages. The cases are a cancelled purchase, a paid one, records resent at start-up,
 * and malformed input.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.CommonUtils;
import com.brivador.GooglePayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GooglePayTest extends AppTestBase {
    private static final String SYNC = "/m/f/syncggp.jsp?";
    /**
     * Result maps the payment code posts to the game, in arrival order; the tests read size and
     * index 0.
     */
    private final List<Map<String, String>> results = new ArrayList<>();
    private int inits;
    /**
     * Runs on the main looper, so messages arrive only while the test idles it; any code other
     * than 703 is ignored.
     */
    private final Handler game = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 703) {
                results.add((Map<String, String>) msg.obj);
            }
        }
    };

    /**
     * Drains the main looper and then demands exactly one success callback; a second call in the
     * same test would push inits to 2 and fail.
     */
    private void sdkInit() {
        GOOGLEEntry.sdkInit(activity, new GOOGLEEntry.SdkInitCallback() {
            public void success() {
                inits++;
            }

            public void fail() {
            }
        }, null, null);
        idle();
        assertEquals(1, inits);
    }

    /**
     * The price argument is separate from the price inside the order text, and real_fee_value
     * follows it: the last test's order says 6.99, yet the result says 2.99.
     */
    private void pay(String orderData, String price) {
        GOOGLEEntry.sPayEntry(game, activity, orderData, "u1", "7;1;501;0", price, "ext", "");
    }

    /**
     * Builds quoted key="value"& pairs with a trailing &; a blank sku reaches the "No Sku Item
     * Found" path.
     */
    private static String order(String id, String sku) {
        return "price=\"6.99\"&orderid=\"" + id + "\"&desc=\"gems\"&sku=\"" + sku + "\"&";
    }

    /**
     * Yields "[]" when nothing has been stored.
     */
    private String ggpList() {
        return CommonUtils.getPref(activity, "ggp_list", "[]");
    }

    @Test
    public void unpaidPurchaseIsCanceledAndNothingRecorded() throws Exception {
        sdkInit();
        pay(order("ORD1", "gem_pack"), "6.99");
        // The waiting dialog is shown inside pay itself, before the looper runs; idle then
        // delivers USER_CANCELED, which closes it.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        idle();
        assertFalse(waiting.isShowing());
        assertTrue(results.isEmpty());
        assertEquals("[]", ggpList());
        // Gives work on other threads time to show up before asserting that no sync request or
        // socket message was sent.
        Thread.sleep(300);
        assertTrue(requests(SYNC).isEmpty());
        assertTrue(server.sockMessages.isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedConsumedSyncedAndConfirmed() throws Exception {
        // With this set, the stub delivers OK with one purchase and adds it to its static owned
        // list.
        BillingClient.sPaid = true;
        sdkInit();
        pay(order("ORD2", "gem_pack"), "6.99");
        idleUntil(() -> !results.isEmpty(), 15000);
        assertEquals(1, results.size());
        assertEquals("success", results.get(0).get("result"));
        assertEquals("6.99", results.get(0).get("real_fee_value"));
        // Both the local record list and the store's owned list end empty, so the purchase was
        // consumed and its record dropped after the sync.
        assertEquals("[]", ggpList());
        assertTrue(GooglePayManager.getBillingClient(GOOGLEEntry.getInstance(activity))
                .queryPurchases("inapp").getPurchasesList().isEmpty());
        List<String> s = requests(SYNC);
        assertEquals(1, s.size());
        // The trailing & keeps "ORD2" from matching a longer id.
        assertTrue(s.get(0).contains("3rd_orderid=ORD2&"));
        assertTrue(s.get(0).contains("3rd_errcode=ok&"));
        assertTrue(s.get(0).contains("3rd_price=6.99&"));
        // Both socket reports arrive with a valid frame: the sender then drops its pending id.
        idleUntil(() -> server.sockMessages.size() == 2
                && CommonUtils.getPref(activity, "pr6", "x").isEmpty(), 4000);
        // Each message adds tag+status+space, so the two contains checks pass in either arrival
        // order.
        String tags = "";
        for (String m : server.sockMessages) {
            JSONObject j = new JSONObject(m);
            assertEquals("ORD2", j.getString("orderid"));
            tags += j.getString("tag") + j.getString("status") + " ";
        }
        assertTrue(tags.contains("purchase1 ") && tags.contains("consume2 "));
    }

    @Test
    public void recordsLeftUnconfirmedAreSentAgainAtTheNextStart() throws Exception {
        // 13 records go in: OLD_A with status 1, OLD_B and OLD_C with status 2, KEEP0 to KEEP9
        // with status 1. Only the two status-2 records are synced, in stored order, and removed.
        // The test still expects 10 left, with OLD_A first, so one more record leaves the list at
        // start-up.
        JSONArray stored = new JSONArray();
        stored.put(record("OLD_A", "1")).put(record("OLD_B", "2")).put(record("OLD_C", "2"));
        for (int i = 0; i < 10; i++) {
            stored.put(record("KEEP" + i, "1"));
        }
        CommonUtils.savePref(activity, "ggp_list", stored.toString());
        sdkInit();
        // OLD_C leaves the list only after its sync, so waiting just for two requests could read
        // the list too early.
        idleUntil(() -> requests(SYNC).size() == 2 && !ggpList().contains("OLD_C"), 10000);
        List<String> s = requests(SYNC);
        assertTrue(s.get(0).contains("3rd_orderid=OLD_B&"));
        assertTrue(s.get(1).contains("3rd_orderid=OLD_C&"));
        JSONArray left = new JSONArray(ggpList());
        assertEquals(10, left.length());
        assertEquals("OLD_A", left.getJSONObject(0).getString("orderid"));
        assertFalse(ggpList().contains("OLD_B"));
        // Records resent at start-up report nothing to the game handler.
        assertTrue(results.isEmpty());
    }

    private static JSONObject record(String orderid, String status) throws Exception {
        return new JSONObject().put("orderid", orderid).put("sku", "gem_pack").put("sign", "s")
                .put("org", "{\"orderId\":\"GPA.x\"}").put("status", status);
    }

    @Test
    public void missingOrderBlankSkuAndUnownedConsumeEndAsTheCodeSays() throws Exception {
        BillingClient.sPaid = true;
        sdkInit();
        // A null order ends quietly: no dialog, no toast and no result.
        pay(null, "1.99");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());

        // The stub returns no SkuDetails for a blank sku, which gives the toast and closes the
        // dialog without storing a record.
        pay(order("ORD3", ""), "2.99");
        idle();
        assertEquals("No Sku Item Found", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(results.isEmpty());
        assertEquals("[]", ggpList());

        // The store no longer holds this purchase: it is still recorded and sent to the server.
        String org = "{\"orderId\":\"GPA.99\",\"productId\":\"gem_pack\",\"purchaseToken\":\"gone\","
                + "\"obfuscatedAccountId\":\"ORD3\"}";
        GooglePayManager.processPurchasesOf(GOOGLEEntry.getInstance(activity),
                Collections.singletonList(new Purchase(org, "sig")));
        idleUntil(() -> !results.isEmpty(), 10000);
        assertEquals("success", results.get(0).get("result"));
        assertEquals("2.99", results.get(0).get("real_fee_value"));
        assertTrue(requests(SYNC).get(0).contains("3rd_orderid=ORD3&"));
        assertEquals("[]", ggpList());
    }
}
