/*
 * The attribution entry MyApplication calls. The project uses no attribution library, so its app
 * hooks only start the logger and log, like the other entries' empty hooks.
 */
package com.android.inf.ref.af;

import android.app.Application;
import android.content.Context;

import com.brivador.Logger;

public class AFEntry {
    public static void attachBaseContext(Application app, Context base) {
        Logger.init();
        Logger.log("AFEntry", "attachBaseContext");
    }

    public static void appInit(Application app) {
        Logger.init();
        Logger.log("AFEntry", "appInit");
    }
}
