/*
 * Checks that starting the app points the native bridge's static activity and handler at the new
 * AppActivity and applies the startup configuration. It then checks that a command sent through
 * nativeCall is queued on the activity's handler and answered at once.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivador.CommonUtils;
import com.brivador.HostMappings;
import com.brivador.inf.PayInf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class AppStartTest extends AppTestBase {
    @Test
    public void appStartsAndAForwardedCommandReachesTheActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(activity, AppActivity.mAct);
        assertSame(activity, FuncFromNative.mAct);
        assertSame(activity.mHandler, FuncFromNative.mHandler);
        assertEquals(1, PayInf.customPay);
        assertEquals("http://127.0.0.1:8089", HostMappings.baseUrl);
        assertTrue(CommonUtils.sParams.contains("versionCode=5"));

        // nativeCall returns its JSON reply right away, before the queued message has run. The
        // reply echoes cmd and carries an empty data string.
        JSONObject reply = new JSONObject(FuncFromNative.nativeCall("{\"cmd\":\"openShop\",\"page\":\"gems\"}"));
        assertTrue(activity.mHandler.hasMessages(FuncFromNative.MT_MSG_NATIVE_CALL));
        // Draining the main looper runs the posted MT_MSG_NATIVE_CALL message, so the handler has
        // none pending afterwards.
        ShadowLooper.idleMainLooper();
        assertFalse(activity.mHandler.hasMessages(FuncFromNative.MT_MSG_NATIVE_CALL));
        assertEquals("openShop", reply.getString("cmd"));
        assertEquals("", reply.getString("data"));
    }
}
