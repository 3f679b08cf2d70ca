/*
 * Compile-time switches that FuncFromNative.getCtrlParam turns into string values in its JSON
 * reply; exitBySdk is 0 and every other switch is 1.
 */
package com.game.app;

public class FuncCtrl
{
	//原生sdk退出
	public static final int ctrl_exitBySdk = 0;
	//原生sdk登录
	public static final int ctrl_loginBySdk = 1;
	//隐藏切换账号按钮
	public static final int ctrl_hideSwitchAccount = 1;
	//隐藏昵称登录按钮
	public static final int ctrl_hideNickLogin = 1;
	//隐藏注册按钮
	public static final int ctrl_hideRegister = 1;
	//隐藏绑定昵称按钮
	public static final int ctrl_hideBindNick = 1;
	//隐藏绑定昵称密码按钮
	public static final int ctrl_hideBindNickPwd = 1;
	//隐藏安全中心按钮
	public static final int ctrl_hideSafeCenter = 1;
	//隐藏退出区按钮
	public static final int ctrl_hideQuitArea = 1;

}
