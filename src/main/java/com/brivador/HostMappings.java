/*
 * Where the servers are, filled from the config by Config.loadConfig. HttpRequestTask moves a
 * failing URL from primaryPrefix to primaryHost (the backup host), or from a backup prefix to the
 * host at the same index.
 */
package com.brivador;

public class HostMappings {
    public static String baseUrl = "";
    public static String sdkHost = "";
    public static String[] slgHosts = {""};
    public static String sockHost = "";

    public static String primaryPrefix = "";
    public static String primaryHost = "";
    public static String[] backupPrefixes = {};
    public static String[] backupHosts = {};

    static void load(String host, String backupHost, String socketHost) {
        baseUrl = host;
        sdkHost = host;
        slgHosts = new String[]{host};
        sockHost = socketHost;
        primaryPrefix = host;
        primaryHost = backupHost;
        backupPrefixes = new String[]{backupHost};
        backupHosts = new String[]{host};
    }
}
