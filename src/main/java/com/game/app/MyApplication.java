/*
 * Passes the base context to the payment, Google, Facebook and AF entry points in
 * attachBaseContext. In onCreate it installs MultiDex and then initialises the same four, in the
 * same order.
 */
package com.game.app;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.android.inf.ref.af.AFEntry;
import com.android.inf.ref.facebook.FBEntry;
import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.inf.PayInf;

public class MyApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        PayInf.attachBaseContext(this,base);
        GOOGLEEntry.attachBaseContext(this,base);
        FBEntry.attachBaseContext(this,base);
        AFEntry.attachBaseContext(this,base);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        //注册软件安装包Multidex.方法
        try
        {
            // A failure here is only logged, so the SDK initialisation below still runs.
            MultiDex.install(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        PayInf.appInit(this);
        GOOGLEEntry.appInit(this);
        FBEntry.appInit(this);
        AFEntry.appInit(this);
    }
}
