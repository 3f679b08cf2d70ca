/*
 * Static entry point a host game calls for Google login, Google payment and lifecycle forwarding.
 * Callbacks, login mode and user settings live in public static fields shared by every caller.
 * sdkInit stores the callbacks and starts GooglePayManager for the Activity. Each login method
 * then hands mLoginCallback to the GoogleLoginManager object for the Activity and opens its
 * dialog. Payments go through sPayEntry, which loads the order data into GooglePayManager and
 * starts the purchase. Application events go to static GooglePayManager methods, mostly inside
 * try/catch, while Activity events go to the object getInstance returns for that Activity.
 */
package com.android.inf.ref.google;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.brivador.Config;
import com.brivador.GoogleLoginManager;
import com.brivador.GooglePayManager;
import com.brivador.Logger;
import com.brivador.inf.LoginCallback;

public class GOOGLEEntry {
    private static final String TAG = GOOGLEEntry.class.getSimpleName();
    public static final String LOGIN_SDK_TYPE = "google";

    public static String mEmail;
    public static String mToken;
    public static String mUserid;
    public static LoginCallback mLoginCallback;
    public static LogoutCallback mLogoutCallback;
    public static SdkInitCallback mSdkInitCallback;
    public static ExitCallback mExitCallback;
    /**
     * Assigned by appInit before GooglePayManager is initialised; no other method here sets it.
     */
    public static String mPublicKey;

    public static int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static int SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static int SCREEN_ORIENTATION_SENSOR = 3;

    public static int mOrientation = SCREEN_ORIENTATION_LANDSCAPE;

    /**
     * Each login method assigns one of these to mLoginType rather than combining them, so only the
     * latest request's mode is kept.
     */
    public static int LOGIN_TYPE_INIT = 0;
    public static int LOGIN_TYPE_CUS = 1;
    public static int LOGIN_TYPE_PAY = 4;
    public static int LOGIN_TYPE_BND = 8;
    public static int LOGIN_TYPE_GAME = 16;
    public static int LOGIN_TYPE_FOCUS = 32;

    public static int mLoginType = LOGIN_TYPE_INIT;

    /**
     * Defaults to the text of an empty JSON object. Only loginForBnd replaces it, and nothing
     * resets it.
     */
    public static String mBindInfo = "{}";
    /**
     * Stays -1 until setAge runs. getAge ignores its Context and returns only this field, not the
     * "sdkAge" value setAge saves.
     */
    public static int mAge = -1;
    public static QueryRealAuthCb mQueryRealAuthCb;
    public static int getAge(Context context) {
        return GOOGLEEntry.mAge;
    }
    public static void setAge(Context context, int age) {
        GOOGLEEntry.mAge = age;
        Config.putValue(context, "sdkAge", String.valueOf(age));
    }
    public static void setRealAuthCallback(QueryRealAuthCb cb) {
        mQueryRealAuthCb = cb;
    }
    /**
     * getInitStatus always returns REAL_AUTH_STATUS_INIT, whatever has happened before.
     */
    public static final int REAL_AUTH_STATUS_INIT = 0;
    public static final int REAL_AUTH_STATUS_NO = -1;
    public static final int REAL_AUTH_STATUS_ERR = -100;
    public static int mRealAuthIdx = 0;
    
    public static void realAuth(final Activity a) {
        // If no callback was set through setRealAuthCallback, this logs, shows a short toast and
        // returns.
        if (mQueryRealAuthCb == null) {
            Logger.log("ERROR: realAuth mQueryRealAuthCb null");
            Toast.makeText(a, "未设置实名认证参数", Toast.LENGTH_SHORT).show();
            return;
        }
    }

    public interface QueryRealAuthCb {
        public void onSuccess(int status);
        public void onFail(String msg);
    }

    public static int getInitStatus() {
        return REAL_AUTH_STATUS_INIT;
    }

    /**
     * The logger starts first so later steps can log. An exception from initWithCustomPay is
     * printed, and appInit still returns normally.
     */
    public static void appInit(Application a) {
        Logger.init();
        mPublicKey = "";

        try {
            GooglePayManager.initWithCustomPay(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Separate from appInit, this runs only initApplicationSafe after starting the logger.
     */
    public static void appReg(Application a) {
        Logger.init();
        try {
            GooglePayManager.initApplicationSafe(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void attachBaseContext(Application a, Context c) {
        try {
            GooglePayManager.onAppAttach(a, c);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the callback, then returns whatever handleExit reports. If getInstance or handleExit
     * throws, the stack trace is printed and 0 is returned.
     */
    public static int exitGame(Activity act, ExitCallback cb) {
        mExitCallback = cb;
        int ret = 0;
        try {
            ret = getInstance(act).handleExit(act, cb);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    public static void requestStoragePermission(Activity act, int reqCode) {
    }

    /**
     * All per-Activity calls below reach GooglePayManager through this.
     */
    public static GooglePayManager getInstance(Activity act) {
        return GooglePayManager.getInstance(act);
    }

    public static void killApp(Activity act) {
        GooglePayManager.getInstance(act).exitApp(act);
    }

    /**
     * Ignores its arguments and always returns the same fixed code string; Google payments go
     * through sPayEntry instead.
     */
    public static String locPay(Activity a, Handler h, String price, String serverId, String userid, String orderid, String extra) {
        return "200008";
    }

    public static void login(Activity act) {
        // Resets the mode to INIT. The callback is set again on every login, so a callback
        // replaced by a later sdkInit is used the next time.
        mLoginType = LOGIN_TYPE_INIT;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    public static void loginCus(Activity act) {
        mLoginType = LOGIN_TYPE_CUS;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    public static void loginForBnd(Activity act, String info) {
        // Stores the bind info before setting the mode and opening the dialog.
        mBindInfo = info;
        mLoginType = LOGIN_TYPE_BND;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    public static void loginForFocus(Activity act) {
        mLoginType = LOGIN_TYPE_FOCUS;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    public static void loginForGame(Activity act) {
        mLoginType = LOGIN_TYPE_GAME;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    public static void loginForPay(Activity act) {
        mLoginType = LOGIN_TYPE_PAY;
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.setCallback(mLoginCallback);
        loginManager.showLoginDialog();
    }

    /**
     * Passes every result on unchanged; no request code is filtered here.
     */
    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        getInstance(act).onActivityResult(act, requestCode, resultCode, data);
    }

    public static void onAttachedToWindow(Activity act) {
        GooglePayManager.getInstance(act).onAttachedToWindow(act);
    }

    /**
     * Wrapped so a failure during a configuration change is printed and not passed to the caller.
     */
    public static void onConfigurationChanged(Application a, Configuration newConfig) {
        try {
            GooglePayManager.onAppConfigChanged(a, newConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ends the billing connection of the GooglePayManager object for this Activity.
     */
    public static void onDestroy(Activity act) {
        GooglePayManager.getInstance(act).endBillingConnection(act);
    }

    public static void onLowMemory() {
        GooglePayManager.onAppLowMemory();
    }

    public static void onNewIntent(Activity act, Intent intent) {
        getInstance(act).onNewIntent(act, intent);
    }

    public static void onPause(Activity act) {
        GooglePayManager.getInstance(act).onPause(act);
    }

    public static void onRequestPermissionResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
        getInstance(act).onRequestPermissionsResult(act, requestCode, permissions, grantResults);
    }

    public static void onRestart(Activity act) {
        getInstance(act).onRestart(act);
    }

    public static void onResume(Activity act) {
        getInstance(act).onResume(act);
    }

    public static void onStart(Activity act) {
        getInstance(act).onStart(act);
    }

    public static void onStop(Activity act) {
        getInstance(act).onStop(act);
    }

    /**
     * Wrapped like the other Application hooks, so a failure at termination only prints a stack
     * trace.
     */
    public static void onTerminate(Application a) {
        try {
            GooglePayManager.onAppTerminate(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onTrimMemory(int level) {
        GooglePayManager.onAppEvent(level);
    }

    public static void sPayEntry(Handler h, Activity act, String orderData, String userId,
                                 String payPoint, String price, String extension, String reserved) {
        // The order data is set through configure before pay runs, in one chain on the same
        // object. The reserved argument is not passed on.
        GooglePayManager.getInstance(act)
                .configure(h, act, orderData, userId, payPoint, price, extension)
                .pay();
    }

    public static void sdkInit(Activity act, SdkInitCallback initCb, LoginCallback loginCb, LogoutCallback logoutCb) {
        // The callbacks are stored before initFromActivity starts, replacing any earlier ones.
        mLoginCallback = loginCb;
        mSdkInitCallback = initCb;
        mLogoutCallback = logoutCb;

        GooglePayManager instance = getInstance(act);
        instance.initFromActivity(act);
    }

    /**
     * Passes null as the init callback, so mSdkInitCallback is cleared.
     */
    public static void sdkInit(Activity act, LoginCallback loginCb, LogoutCallback logoutCb) {
        sdkInit(act, null, loginCb, logoutCb);
    }

    public static void setSdkUid(Context context, String sdkUid) {
        // Saved under "sdkUidGg", separate from the Facebook entry's "sdkUidFb", so each login
        // type keeps its own stored uid.
        Config.putValue(context, "sdkUidGg", sdkUid);
    }


    /**
     * Goes straight to GoogleLoginManager.signOutGoogle, and mLogoutCallback is not called from
     * here.
     */
    public static void signOut(Activity act) {
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.signOutGoogle();
    }

    public static void uploadUserInfoByApp(Activity act, String roleInfo) {
        // The game's role report, as JSON, is handed to reportRoleInfo unchanged.
        GoogleLoginManager loginManager = GoogleLoginManager.getInstance(act);
        loginManager.reportRoleInfo(roleInfo);
    }

    public interface SdkInitCallback {
        void success();
        void fail();
    }

    public interface LogoutCallback {
        void onLogout();
    }

    /**
     * Stored in mExitCallback and also passed to handleExit by exitGame.
     */
    public interface ExitCallback {
        void exit();
    }
}
