/*
 * FBEntry's manager. initFromActivity starts the Facebook side (InitManager), and
 * onActivityResult hands the Facebook login screen's result to FbLogin's CallbackManager. The
 * other lifecycle hooks have nothing to do.
 */
package com.brivador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.brivador.inf.PayInf;

/**
 * One instance serves all activities; the activity argument to getInstance is not used.
 */
public class SdkInitializer {
    private static SdkInitializer instance;

    public static SdkInitializer getInstance(Activity activity) {
        if (instance == null) {
            instance = new SdkInitializer();
        }
        return instance;
    }

    /**
     * Marks custom pay in PayInf for the rest of the process; nothing here sets it back.
     */
    public static void initWithCustomPay(Application app) {
        PayInf.setCustomPay(1);
    }

    public static void initApplicationSafe(Application app) {
    }

    public static void onAppAttach(Application app, Context base) {
    }

    public static void onAppConfigChanged(Application app, Configuration config) {
    }

    public static void onAppTerminate(Application app) {
    }

    public static void onLowMemory() {
    }

    public static void onTrimMemory(int level) {
    }

    /**
     * InitManager reads FBEntry.mAppid, so the app id must be set before this call for the status
     * to reach 2.
     */
    public void initFromActivity(Activity act) {
        InitManager.getInstance(act).init(act);
    }

    /**
     * FbLogin's CallbackManager gets every activity result, whatever its request code.
     */
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        FbLogin.getInstance(act).callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the activity, logs PayInf's exit, then ends the process with System.exit(0), so no
     * code after this call runs.
     */
    public void killApp(Activity act) {
        act.finish();
        PayInf.exit();
        System.exit(0);
    }

    public void onAttachedToWindow(Activity act) {
    }

    public void onDestroy(Activity act) {
    }

    public void onNewIntent(Activity act, Intent intent) {
    }

    public void onPause(Activity act) {
    }

    public void onRequestPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onRestart(Activity act) {
    }

    public void onResume(Activity act) {
    }

    public void onStart(Activity act) {
    }

    public void onStop(Activity act) {
    }
}
