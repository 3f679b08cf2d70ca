/*
 * The settings in assets/config.properties. Its server keys (host, backup_host, sock_host,
 * use_test_server) go to HostMappings; every other key is an app param, sent as the common params
 * of each request, together with the package's versionCode. Values the SDK stores for itself go
 * to SharedPreferences through putValue and getValue.
 */
package com.brivador;

import android.content.Context;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class Config {
    private static final String FILE = "config.properties";
    private static Config instance;

    public final Map<String, String> commonParams = new LinkedHashMap<>();
    public boolean useTestServer;

    public static synchronized Config getInstance(Context context) {
        if (instance == null) {
            instance = new Config();
            instance.read(context);
        }
        return instance;
    }

    private void read(Context context) {
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open(FILE)) {
            props.load(in);
        } catch (Exception e) {
            Logger.e(e);
        }
        for (String key : new java.util.TreeSet<>(props.stringPropertyNames())) {
            if (!key.equals("host") && !key.equals("backup_host") && !key.equals("sock_host") && !key.equals("use_test_server")) {
                commonParams.put(key, props.getProperty(key));
            }
        }
        try {
            commonParams.put("versionCode", String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode));
        } catch (Exception e) {
            Logger.e(e);
        }
        useTestServer = "1".equals(props.getProperty("use_test_server"));
        HostMappings.load(props.getProperty("host", ""), props.getProperty("backup_host", ""), props.getProperty("sock_host", ""));
        CommonUtils.sParams = joinParams();
    }

    private String joinParams() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : commonParams.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads the file the first time only.
     */
    public static void loadConfig(Context context) {
        getInstance(context);
    }

    public static String getConfigValue(Context context, String key) {
        return CommonUtils.transform(getInstance(context).commonParams.get(key));
    }

    /**
     * The app params as k=v&...
     */
    public static String getParams(Context context) {
        return getInstance(context).joinParams();
    }

    public static String getParamsJson(Context context) {
        return new JSONObject(getInstance(context).commonParams).toString();
    }

    public static void putValue(Context context, String key, String value) {
        CommonUtils.savePref(context, "cfg_" + key, value);
    }

    public static String getValue(Context context, String key) {
        return CommonUtils.getPref(context, "cfg_" + key, "");
    }
}
