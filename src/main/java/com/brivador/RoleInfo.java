/*
 * The role the game last reported through uploadUserInfoByApp, kept in static fields.
 */
package com.brivador;

public class RoleInfo {
    public static String roleId = "";
    public static String roleName = "";
    public static String roleLevel = "0";
    public static String roleVip = "0";
    public static String roleServerId = "0";
    public static String roleServerName = "s0";
    public static String roleSex = "0";
    public static String roleBalance = "10";
}
