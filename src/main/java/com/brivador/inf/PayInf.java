/*
 * The SDK's application-level entry: keeps the application context and loads the config, and is
 * told when the HTTP queue has run empty.
 */
package com.brivador.inf;

import android.app.Application;
import android.content.Context;

import com.brivador.CommonUtils;
import com.brivador.Config;
import com.brivador.Logger;
import com.brivador.RequestState;

public class PayInf {
    public static int customPay = 0;

    public static void attachBaseContext(Application app, Context base) {
        CommonUtils.appContext = base;
    }

    public static void appInit(Application app) {
        Logger.init();
        CommonUtils.appContext = app;
        Config.loadConfig(app);
    }

    public static void setCustomPay(int flag) {
        customPay = flag;
    }

    public static void exit() {
        Logger.log("PayInf", "exit");
    }

    public static void httpRunEnd() {
        RequestState.getInstance().state = 0;
    }
}
