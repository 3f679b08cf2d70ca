/*
 * Shared helpers of the SDK: the application context and the app params, text and number
 * conversions, SharedPreferences, storage paths, the byte encodings of the role file and of
 * server replies, and the headers every request carries.
 */
package com.brivador;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CommonUtils {
    private static final String PREFS = "brivador_sdk";

    public static Context appContext;
    /**
     * The app params as k=v&..., filled by Config.loadConfig.
     */
    public static String sParams = "";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * 0 for null or text that is not a whole number.
     */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Null becomes "".
     */
    public static String transform(String s) {
        return s == null ? "" : s;
    }

    /**
     * The text between the first start marker and the end marker after it, or "" when either is
     * missing.
     */
    public static String extractValue(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) {
            return "";
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? "" : text.substring(from, to);
    }

    /**
     * One value of a k=v&... string, or "" when the key is not there.
     */
    public static String getParam(String params, String key) {
        for (String pair : transform(params).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }

    public static String getPref(Context context, String key, String def) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void savePref(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getExternalPath() {
        return FileUtils.getExternalFilesPath();
    }

    public static String getInternalPath() {
        return appContext.getFilesDir().getPath();
    }

    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Four bytes, little-endian, as readIntAt reads them back.
     */
    public static byte[] intToBytes(int value) {
        return GooglePayManager.intToBytes(value);
    }

    public static int readIntAt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Each byte XORed with the low 8 bits of its index.
     */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ i);
        }
        return out;
    }

    public static String encodeString(String text) {
        return Base64.encodeToString(transform(text).getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Undoes the server's XOR with the key's bytes taken in turn.
     */
    public static byte[] decryptResponse(byte[] data, String key) {
        byte[] k = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ k[i % k.length]);
        }
        return out;
    }

    /**
     * Unzips a decrypted reply.
     */
    public static byte[] decodeResponse(byte[] data) throws java.io.IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtils.copyStream(in, out);
        in.close();
        return out.toByteArray();
    }

    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("SDK_VER", SdkBootstrap.version);
        return headers;
    }

    /**
     * "" gives the configured socket host.
     */
    public static String resolveHost(String host) {
        return isEmpty(host) ? HostMappings.sockHost : host;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void reportPayResult(int payResult, String userId, String payPoint, String price,
                                       String payType, String errorCode, String extra, String sdkVersion) {
        Logger.log("payResult=" + payResult, userId, payPoint, price, payType, errorCode, extra, sdkVersion);
    }
}
