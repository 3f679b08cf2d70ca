/*
 * Tests the JSON command bridge FuncFromNative.nativeCall. Each request is {"cmd":...} plus string
 * arguments, and each reply echoes cmd and carries its answer as the string data. The cases are
 * app parameters from the config, control flags, app directories, choice of OBB file, UTC-to-local
 * time, saving and loading a role across three copies, and the reply to unparsable input.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import com.brivador.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class NativeCommandsTest extends AppTestBase {
    /**
     * Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
     * kv[i + 1].
     */
    private static String call(String cmd, String... kv) throws Exception {
        JSONObject args = new JSONObject().put("cmd", cmd);
        for (int i = 0; i < kv.length; i += 2) {
            args.put(kv[i], kv[i + 1]);
        }
        JSONObject reply = new JSONObject(FuncFromNative.nativeCall(args.toString()));
        assertEquals(cmd, reply.getString("cmd"));
        return reply.getString("data");
    }

    @Test
    public void appParamsComeFromTheConfig() throws Exception {
        // getAppParam gives a key=value& string; 1001, 3 and 5 are the test config's values.
        String params = call("getAppParam");
        assertEquals("1001", CommonUtils.getParam(params, "PARAM_APPID"));
        assertEquals("3", CommonUtils.getParam(params, "PARAM_OBB_MINVER"));
        assertEquals("5", CommonUtils.getParam(params, "versionCode"));
        assertFalse(params.contains("host"));
        JSONObject json = new JSONObject(call("getAppParamJson"));
        // The JSON form has one entry per &-separated pair of the string form.
        assertEquals(params.split("&").length, json.length());
        assertEquals("gp", json.getString("PARAM_CHANNEL"));
        assertEquals("1", json.getString("wv_disable_rotate"));
        assertEquals("5", json.getString("versionCode"));
    }

    @Test
    public void ctrlParamsAreStringsWithTheStoragePermission() throws Exception {
        JSONObject ctrl = new JSONObject(call("getCtrlParam"));
        // Ten keys: exitBySdk "0", eight hide or login flags "1", and storageReadable.
        // assertEquals compares objects, so an Integer 1 would fail where the String "1" passes.
        assertEquals(10, ctrl.length());
        assertEquals("0", ctrl.get("exitBySdk"));
        for (String key : new String[]{"loginBySdk", "hideSwitchAccount", "hideNickLogin", "hideRegister",
                "hideBindNick", "hideBindNickPwd", "hideSafeCenter", "hideQuitArea"}) {
            assertEquals(key, "1", ctrl.get(key));
        }
        assertEquals("0", ctrl.get("storageReadable"));
        // Granting the permission turns storageReadable to "1" on the next call, so the flag is
        // computed on each call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("1", new JSONObject(call("getCtrlParam")).get("storageReadable"));
    }

    @Test
    public void pathsAreTheAppsDirectories() throws Exception {
        String ext = call("getExtPath");
        String internal = call("getIntPath");
        String camera = call("getCameraDir");
        // Each path ends with "/" and must exist as a directory.
        assertEquals(activity.getExternalFilesDir(null).getPath() + "/", ext);
        assertEquals(activity.getFilesDir().getPath() + "/", internal);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera/", camera);
        for (String dir : new String[]{ext, internal, camera}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
    }

    @Test
    public void obbFileIsTheHighestVersionFromMinVerUpToTheVersionCode() throws Exception {
        File obbDir = activity.getObbDir();
        assertEquals("", call("getObbFile"));
        // 2 is below PARAM_OBB_MINVER (3), 7 above the versionCode (5).
        for (int ver : new int[]{2, 7, 4, 5}) {
            assertTrue(new File(obbDir, "main." + ver + "." + activity.getPackageName() + ".obb").createNewFile());
        }
        new File(obbDir, "patch.5." + activity.getPackageName() + ".obb").createNewFile();
        assertEquals(new File(obbDir, "main.5." + activity.getPackageName() + ".obb").getPath(), call("getObbFile"));
        new File(obbDir, "main.5." + activity.getPackageName() + ".obb").delete();
        new File(obbDir, "main.4." + activity.getPackageName() + ".obb").delete();
        assertEquals("", call("getObbFile"));
    }

    @Test
    public void utcTimeIsShownInTheDeviceZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            // Shanghai is UTC+8, so 01:30 becomes 09:30. Text that does not parse comes back
            // unchanged. The finally block restores the zone for later tests.
            assertEquals("2026-12-17 09:30", call("utc2LocalDt", "utcdt", "2026-12-17 01:30", "fmt", "yyyy-MM-dd HH:mm"));
            assertEquals("soon", call("utc2LocalDt", "utcdt", "soon", "fmt", "yyyy-MM-dd HH:mm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void savedRoleComesBackFromTheObbThenExternalThenMediaStoreCopy() throws Exception {
        // The non-ASCII name checks that the round trip keeps its characters.
        String role = "{\"roleId\":\"r1\",\"roleName\":\"勇者\",\"lv\":12}";
        File obbCopy = new File(activity.getObbDir(), activity.getPackageName() + "_gok_info.dat");
        File extCopy = new File(activity.getExternalFilesDir(null), activity.getPackageName() + "_gok_info.dat");
        assertEquals("{}", call("loadRole"));
        // A longer role saved first and then overwritten checks that nothing of the old content
        // leaks into the later load.
        assertEquals("{}", call("saveRole", "data", "{\"roleId\":\"r0\",\"roleName\":\"a longer first name\"}"));
        assertEquals("{}", call("saveRole", "data", role));
        assertEquals(role, call("loadRole"));
        // Deleting the copies in turn shows the read order: OBB copy, then external copy, then the
        // third copy.
        assertTrue(obbCopy.delete());
        assertEquals(role, call("loadRole"));
        assertTrue(extCopy.delete());
        assertEquals(role, call("loadRole"));
    }

    @Test
    public void damagedRoleFrameGivesAnEmptyObject() throws Exception {
        call("saveRole", "data", "{\"roleId\":\"r1\"}");
        File obbCopy = new File(activity.getObbDir(), activity.getPackageName() + "_gok_info.dat");
        byte[] frame = Files.readAllBytes(obbCopy.toPath());
        // Leading mark, length, trailing mark; the intact external copy is not read instead.
        for (int at : new int[]{0, 1, frame.length - 1}) {
            byte[] bad = frame.clone();
            // Raising one byte at each marked position is enough for loadRole to give "{}".
            bad[at]++;
            Files.write(obbCopy.toPath(), bad);
            assertEquals("{}", call("loadRole"));
        }
        // A short, arbitrary frame also gives "{}".
        Files.write(obbCopy.toPath(), new byte[]{3, 0, 0, 3});
        assertEquals("{}", call("loadRole"));
    }

    @Test
    public void badJsonIsForwardedAndRepliedWithEmptyCmdAndData() throws Exception {
        // The missing closing brace makes the JSON unparsable: the reply has empty cmd and data,
        // and the raw call is still queued to the activity's handler.
        JSONObject reply = new JSONObject(FuncFromNative.nativeCall("{cmd:getExtPath"));
        assertEquals("", reply.getString("cmd"));
        assertEquals("", reply.getString("data"));
        assertTrue(activity.mHandler.hasMessages(FuncFromNative.MT_MSG_NATIVE_CALL));
    }
}
