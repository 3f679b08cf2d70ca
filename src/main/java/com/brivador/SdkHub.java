/*
 * The web pay that WVPEntry starts. pay keeps the order in a WvpBean, and start opens the order's
 * pay page (wvp.jsp on the pay host, with the common params and the order's fields): in the
 * browser when the config's use_ext_web is "1", else in a full-screen WebView dialog, with the
 * activity's rotation locked while it shows when wv_disable_rotate is "1". When the page cannot be
 * opened the game's handler gets message 703 with the result "fail".
 */
package com.brivador;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Built per payment with of; pay must run before start, because start reads the bean and url that
 * pay sets.
 */
public class SdkHub {
    private final Activity activity;
    private Handler handler;
    /**
     * The pay page URL built by pay; it stays null when building it threw.
     */
    private String url;
    public WvpBean bean;

    private SdkHub(Activity activity) {
        this.activity = activity;
    }

    public static void init(Application app) {
        Config.loadConfig(app);
    }

    public static SdkHub of(Activity activity) {
        return new SdkHub(activity);
    }

    /**
     * Returns this so the caller can chain start. The activity argument serves only the config
     * reads, not the activity the hub was built with.
     */
    public SdkHub pay(Handler hd, Activity activity, String channelName, String orderId, String productId,
                      String paySubject, String payAmount) {
        handler = hd;
        bean = new WvpBean();
        bean.price = payAmount;
        bean.orderId = orderId;
        bean.useExtWeb = Config.getConfigValue(activity, "use_ext_web");
        bean.wvDisableRotate = Config.getConfigValue(activity, "wv_disable_rotate");
        Logger.log("SdkHub", "pay", bean.toString());
        try {
            // The common params come first, each followed by '&', then the order's five 3rd_
            // fields: params a=1 and order o1 give
            // .../m/f/wvp.jsp?a=1&3rd_cpid=...&3rd_orderid=o1&...
            StringBuilder sb = new StringBuilder(HostMappings.baseUrl + "/m/f/wvp.jsp?");
            for (Map.Entry<String, String> entry : Config.getInstance(activity).commonParams.entrySet()) {
                sb.append(entry.getKey()).append('=').append(encode(entry.getValue())).append('&');
            }
            sb.append("3rd_cpid=").append(encode(channelName))
                    .append("&3rd_orderid=").append(encode(orderId))
                    .append("&3rd_sku=").append(encode(productId))
                    .append("&3rd_subject=").append(encode(paySubject))
                    .append("&3rd_price=").append(encode(payAmount));
            url = sb.toString();
        } catch (Exception e) {
            Logger.e(e);
        }
        return this;
    }

    /**
     * Null becomes "" before encoding, so a missing field is sent empty; URLEncoder turns spaces
     * into '+'.
     */
    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(CommonUtils.transform(value), "utf-8");
    }

    public void start() {
        try {
            // With use_ext_web "1" the URL goes to the app that handles ACTION_VIEW, and neither
            // the dialog nor the rotation lock is used.
            if ("1".equals(bean.useExtWeb)) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            // The requested orientation is saved before locking, so the dismiss listener can put
            // it back.
            final int orientation = activity.getRequestedOrientation();
            final boolean lockRotation = "1".equals(bean.wvDisableRotate);
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(webView);
            // The listener is set before show and restores the saved orientation only when it was
            // locked.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) {
                    if (lockRotation) {
                        activity.setRequestedOrientation(orientation);
                    }
                }
            });
            if (lockRotation) {
                // SCREEN_ORIENTATION_LOCKED holds the screen in its current rotation while the
                // dialog shows.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            dialog.show();
        } catch (Exception e) {
            Logger.e(e);
            Map<String, String> result = new HashMap<>();
            result.put("result", "fail");
            result.put("orderid", bean.orderId);
            if (handler != null) {
                handler.sendMessage(Message.obtain(handler, 703, result));
            }
        }
    }
}
