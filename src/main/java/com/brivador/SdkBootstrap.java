/*
 * Keeps the SDK version that the application start names; CommonUtils.getHeaders sends it with
 * every request.
 */
package com.brivador;

public class SdkBootstrap {
    public static String version = "";

    public static void init(String sdkVersion) {
        version = sdkVersion;
        Logger.log("SdkBootstrap", "init", sdkVersion);
    }
}
