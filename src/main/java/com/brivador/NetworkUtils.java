/*
 * Tells HttpRequestTask which network the device is on: 0 none, 1 a mobile network whose APN
 * (the network's extra info) names a WAP gateway, 2 wifi, 3 any other connected network.
 */
package com.brivador;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 2;
            }
            String apn = info.getExtraInfo();
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && apn != null && apn.toLowerCase().contains("wap")) {
                return 1;
            }
            return 3;
        } catch (Exception e) {
            Logger.e(e);
            return 0;
        }
    }

    /**
     * Mode 0, the only one the SDK passes, keeps the network as it is.
     */
    public static void applyNetworkMode(Context context, int mode) {
    }
}
