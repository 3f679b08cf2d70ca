/*
 * Static entry point a host game calls for Facebook login and for forwarding app and Activity
 * lifecycle events. Callbacks, login mode and user settings live in public static fields shared by
 * every caller. sdkInit stores the callbacks, and each login method then hands mLoginCallback to
 * the FbLogin object for the Activity and opens its dialog. Activity events go to the object
 * SdkInitializer.getInstance returns for that Activity. Application events go to static
 * SdkInitializer methods, mostly inside try/catch, so their exceptions only print a stack trace.
 * Call sdkInit before any login method; until then mLoginCallback is null and is passed on as
 * null.
 */
package com.android.inf.ref.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.Toast;

import com.brivador.CommonUtils;
import com.brivador.Config;
import com.brivador.FbLogin;
import com.brivador.Logger;
import com.brivador.ResUtil;
import com.brivador.SdkInitializer;
import com.brivador.inf.LoginCallback;

public class FBEntry {
    private static final String TAG = FBEntry.class.getSimpleName();
    public static final String LOGIN_SDK_TYPE = "facebook";

    /**
     * Filled by appInit from the facebook_app_id string resource after CommonUtils.transform; it
     * stays null if that lookup throws.
     */
    public static String mAppid;
    public static String mEmail;
    public static String mToken;
    public static String mUserid;
    /**
     * Set by sdkInit, and each later call replaces all three callbacks, with null if null is
     * passed.
     */
    public static LoginCallback mLoginCallback;
    public static LogoutCallback mLogoutCallback;
    public static SdkInitCallback mSdkInitCallback;
    public static ExitCallback mExitCallback;

    public static int SCREEN_ORIENTATION_PORTRAIT = 1;
    public static int SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static int SCREEN_ORIENTATION_SENSOR = 3;

    /**
     * Starts at landscape (2), and nothing in this class assigns it again.
     */
    public static int mOrientation = SCREEN_ORIENTATION_LANDSCAPE;

    /**
     * Each login method assigns exactly one of these to mLoginType instead of combining them, so
     * only the mode of the latest request is held.
     */
    public static int LOGIN_TYPE_INIT = 0;
    public static int LOGIN_TYPE_CUS = 1;
    public static int LOGIN_TYPE_PAY = 4;
    public static int LOGIN_TYPE_BND = 8;
    public static int LOGIN_TYPE_GAME = 16;
    public static int LOGIN_TYPE_FOCUS = 32;

    public static int mLoginType = LOGIN_TYPE_INIT;

    /**
     * Replaced only by loginForBnd and never reset, so a later login in another mode still sees
     * the last bind info.
     */
    public static String mBindInfo = "{}";
    /**
     * Stays -1 until setAge runs. getAge ignores its Context and returns only this in-memory
     * value, so the "sdkAge" value saved by setAge is not read back here after a restart.
     */
    public static int mAge = -1;
    public static QueryRealAuthCb mQueryRealAuthCb;
    public static int getAge(Context context) {
        return FBEntry.mAge;
    }
    public static void setAge(Context context, int age) {
        // Both the static field and the stored string are updated; for example, age 18 is kept as
        // 18 and saved as "18".
        FBEntry.mAge = age;
        Config.putValue(context, "sdkAge", String.valueOf(age));
    }
    public static void setRealAuthCallback(QueryRealAuthCb cb) {
        mQueryRealAuthCb = cb;
    }
    /**
     * getInitStatus always returns REAL_AUTH_STATUS_INIT (0).
     */
    public static final int REAL_AUTH_STATUS_INIT = 0;
    public static final int REAL_AUTH_STATUS_NO = -1;
    public static final int REAL_AUTH_STATUS_ERR = -100;
    public static int mRealAuthIdx = 0;
    
    public static void realAuth(final Activity a) {
        // If no callback was set through setRealAuthCallback, this logs, shows a short toast on
        // the given Activity and returns.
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
     * The two steps sit in separate try blocks, so a missing or failing app id resource does not
     * stop initWithCustomPay from running.
     */
    public static void appInit(Application a) {
        Logger.init();
        try {
            mAppid = a.getString(ResUtil.getStringId(a, "facebook_app_id"));
            mAppid = CommonUtils.transform(mAppid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            SdkInitializer.initWithCustomPay(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like appInit, this starts the logger first, and any SdkInitializer failure is printed and
     * goes no further.
     */
    public static void appReg(Application a) {
        Logger.init();
        try {
            SdkInitializer.initApplicationSafe(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void attachBaseContext(Application a, Context c) {
        try {
            SdkInitializer.onAppAttach(a, c);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the callback and always returns 0; it does not call cb or touch the Activity.
     */
    public static int exitGame(Activity act, ExitCallback cb) {
        mExitCallback = cb;
        return 0;
    }

    public static void requestStoragePermission(Activity act, int reqCode) {
    }

    /**
     * Every Activity-level forwarder below goes through this, so they all reach the same object
     * for a given Activity.
     */
    public static SdkInitializer getInstance(Activity act) {
        return SdkInitializer.getInstance(act);
    }

    public static void killApp(Activity act) {
        getInstance(act).killApp(act);
    }

    /**
     * Ignores all its arguments and always returns the same fixed code string.
     */
    public static String locPay(Activity a, Handler h, String price, String serverId, String userid, String orderid, String extra) {
        return "200008";
    }

    public static void login(Activity act) {
        // Resets the mode to INIT before opening the dialog. The callback is reassigned on every
        // call, so one replaced by a later sdkInit takes effect on the next login.
        mLoginType = LOGIN_TYPE_INIT;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void loginCus(Activity act) {
        mLoginType = LOGIN_TYPE_CUS;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void loginForBnd(Activity act, String info) {
        // The bind info is stored before the mode is set and the dialog opens, so it is already in
        // place when the dialog appears.
        mBindInfo = info;
        mLoginType = LOGIN_TYPE_BND;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void loginForFocus(Activity act) {
        mLoginType = LOGIN_TYPE_FOCUS;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void loginForGame(Activity act) {
        mLoginType = LOGIN_TYPE_GAME;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void loginForPay(Activity act) {
        mLoginType = LOGIN_TYPE_PAY;
        FbLogin fl = FbLogin.getInstance(act);
        fl.setCallback(mLoginCallback);
        fl.showLoginDialog();
    }

    public static void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        getInstance(act).onActivityResult(act, requestCode, resultCode, data);
    }

    public static void onAttachedToWindow(Activity act) {
        getInstance(act).onAttachedToWindow(act);
    }

    /**
     * Application-level events use static SdkInitializer methods, not the per-Activity instance.
     */
    public static void onConfigurationChanged(Application a, Configuration newConfig) {
        try {
            SdkInitializer.onAppConfigChanged(a, newConfig);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onDestroy(Activity act) {
        getInstance(act).onDestroy(act);
    }

    /**
     * Unlike the other Application hooks, this is not wrapped in try/catch, so an exception from
     * SdkInitializer reaches the caller. onTrimMemory behaves the same way.
     */
    public static void onLowMemory() {
        SdkInitializer.onLowMemory();
    }

    public static void onNewIntent(Activity act, Intent intent) {
        getInstance(act).onNewIntent(act, intent);
    }

    public static void onPause(Activity act) {
        getInstance(act).onPause(act);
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

    public static void onTerminate(Application a) {
        try {
            SdkInitializer.onAppTerminate(a);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onTrimMemory(int level) {
        SdkInitializer.onTrimMemory(level);
    }

    /**
     * Does nothing for any input, so no payment is started here.
     */
    public static void sPayEntry(Handler h, Activity act, String price, String serverId,
                                 String userid, String orderid, String extra, String reserved) {

    }

    public static void sdkInit(Activity act, SdkInitCallback initCb, LoginCallback loginCb, LogoutCallback logoutCb) {
        // The callbacks are stored before initFromActivity runs, replacing any from an earlier
        // call.
        mLoginCallback = loginCb;
        mSdkInitCallback = initCb;
        mLogoutCallback = logoutCb;

        SdkInitializer instance = getInstance(act);
        instance.initFromActivity(act);
    }

    /**
     * Passes null as the init callback, so mSdkInitCallback becomes null.
     */
    public static void sdkInit(Activity act, LoginCallback loginCb, LogoutCallback logoutCb) {
        sdkInit(act, null, loginCb, logoutCb);
    }

    public static void setSdkUid(Context context, String sdkUid) {
        // Saved under "sdkUidFb", a key kept apart from the "sdkUidGg" key the Google entry uses.
        Config.putValue(context, "sdkUidFb", sdkUid);
    }


    /**
     * Goes straight to FbLogin, and mLogoutCallback is not called here.
     */
    public static void signOut(Activity act) {
        FbLogin fl = FbLogin.getInstance(act);
        fl.logOutFb();
    }

    public static void uploadUserInfoByApp(Activity act, String roleInfo) {
        // The game's role report, as JSON, is handed to reportRoleInfo unchanged.
        FbLogin fl = FbLogin.getInstance(act);
        fl.reportRoleInfo(roleInfo);
    }

    /**
     * Stored by sdkInit in mSdkInitCallback; nothing in this class calls it.
     */
    public interface SdkInitCallback {
        void success();
        void fail();
    }

    public interface LogoutCallback {
        void onLogout();
    }

    public interface ExitCallback {
        void exit();
    }
}
