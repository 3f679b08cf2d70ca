/*
 * Tests the web payment entry WVPEntry. It builds an order URL on the server's wvp.jsp page and
 * opens it either in a WebView dialog or in an external browser, chosen by the use_ext_web common
 * parameter. Messages to the game handler are copied into messages, so the tests can check that
 * the normal paths report nothing and that a fail result comes back when no browser handles the
 * URL.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.inf.ref.wvp.WVPEntry;
import com.brivador.Config;
import com.brivador.HostMappings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebPayTest extends AppTestBase {
    /**
     * Copies are kept with Message.obtain because the looper recycles each message after
     * handleMessage returns.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler gameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    /** Pays order "ord 42" as the game does, with use_ext_web set for this payment only. */
    private void pay(String useExtWeb) {
        // This is the shared config map. The old value is back before idle() runs, so the
        // dialog-or-browser choice is made during the two calls below.
        Map<String, String> params = Config.getInstance(activity).commonParams;
        String old = params.put("use_ext_web", useExtWeb);
        try {
            WVPEntry.appReg(activity.getApplication());
            WVPEntry.sPayEntry(gameHandler, activity, "wvp", "ord 42", "gems_100", "100 gems", "0.99", "tag");
        } finally {
            params.put("use_ext_web", old);
        }
        idle();
    }

    /**
     * Spaces are form-encoded as "+", so "ord 42" becomes ord+42; the parameters must appear in
     * this order.
     */
    private static void assertOrderUrl(String url) {
        assertTrue(url, url.startsWith(HostMappings.baseUrl + "/m/f/wvp.jsp?"));
        assertTrue(url, url.contains("PARAM_APPID=1001&"));
        assertTrue(url, url.contains("3rd_cpid=wvp&3rd_orderid=ord+42&3rd_sku=gems_100"
                + "&3rd_subject=100+gems&3rd_price=0.99"));
    }

    @Test
    public void payPageOpensInTheWebViewDialogWithRotationLocked() throws Exception {
        int orientation = activity.getRequestedOrientation();
        pay("0");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertOrderUrl(url);
        // Rotation stays locked while the dialog shows and returns to the earlier value after
        // dismiss.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // The page fetched from the test server shows the order id decoded back to "ord 42".
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, con.getResponseCode());
        String page = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Pay order ord 42"));

        dialog.dismiss();
        idle();
        assertEquals(orientation, activity.getRequestedOrientation());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void payPageOpensInTheBrowser() {
        pay("1");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertOrderUrl(intent.getDataString());
        assertTrue(messages.isEmpty());
        // After the browser path, locPay answers with "200008".
        assertEquals("200008", WVPEntry.locPay(activity, gameHandler, "ord 42", "gems_100", "100 gems", "tag", "US"));
    }

    @Test
    public void noBrowserSendsFailToTheGame() {
        // With checkActivities on, starting an activity that nothing resolves throws. The browser
        // path then sends one 703 message with result "fail" and the order id, and shows no
        // dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        pay("1");

        assertEquals(1, messages.size());
        assertEquals(703, messages.get(0).what);
        Map<?, ?> result = (Map<?, ?>) messages.get(0).obj;
        assertEquals("fail", result.get("result"));
        assertEquals("ord 42", result.get("orderid"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
