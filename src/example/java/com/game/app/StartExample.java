/*
 * The README's start: runs the app in its host, Robolectric, as a phone runs it. Shared storage is
 * mounted, MyApplication starts from the manifest, then AppActivity. It then plays the native
 * game's part: each line of the commands file (system property "commands") is one JSON command,
 * handed to FuncFromNative.nativeCall, and each reply is printed.
 */
package com.game.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            System.out.println("< " + FuncFromNative.nativeCall(line));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
