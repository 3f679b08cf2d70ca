/*
 * The Facebook side's init state: initStatus 0 not yet, 1 running, -1 failed, 2 ready. init is
 * ready when FBEntry has the Facebook app id, and tells FBEntry's SdkInitCallback.
 */
package com.brivador;

import android.app.Activity;

import com.android.inf.ref.facebook.FBEntry;

public class InitManager {
    private static InitManager instance;

    public int initStatus = 0;

    public static InitManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new InitManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        initStatus = CommonUtils.isEmpty(FBEntry.mAppid) ? -1 : 2;
        Logger.log("InitManager", "initStatus=" + initStatus);
        if (FBEntry.mSdkInitCallback != null) {
            if (initStatus == 2) {
                FBEntry.mSdkInitCallback.success();
            } else {
                FBEntry.mSdkInitCallback.fail();
            }
        }
    }
}
