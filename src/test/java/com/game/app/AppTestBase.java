package com.game.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.inf.ref.facebook.FBEntry;
import com.android.inf.ref.google.GOOGLEEntry;
import com.brivador.FbLogin;
import com.brivador.GoogleLoginManager;
import com.brivador.GooglePayManager;
import com.brivador.HostMappings;
import com.brivador.InitManager;
import com.brivador.SdkInitializer;
import com.facebook.login.LoginManager;
import com.game.server.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as a phone does: shared storage mounted, MyApplication from the manifest, then
 * AppActivity; with the game server stand-in listening where the config points (its HTTP port). The SDK's
 * singletons keep the activity they were first given, so each test clears them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static GameServer server;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = GameServer.start(java.net.URI.create(HostMappings.baseUrl).getPort(), 9096, 9097);
        }
        server.requests.clear();
        server.sockMessages.clear();
        for (Class<?> c : new Class<?>[]{FbLogin.class, GoogleLoginManager.class, GooglePayManager.class,
                InitManager.class, SdkInitializer.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        LoginManager.getInstance().logOut();
        BillingClient.sPaid = false;
        FBEntry.mUserid = GOOGLEEntry.mUserid = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds; HTTP replies arrive from worker threads. */
    protected static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The requests the game server stand-in got on one path, in order. */
    protected static List<String> requests(String path) {
        List<String> out = new ArrayList<>();
        for (String r : server.requests) {
            if (r.startsWith(path)) {
                out.add(r);
            }
        }
        return out;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
