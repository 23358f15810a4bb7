/*
 * Values that ThridPlatform shares between sign-in, payment and the game server.
 */
package com.sysanor.sdk.huawei;

public class GlobalParam {
	// 浮标密钥
	public static String BUO_SECRET = "YOUR_BUOY_SECRET";
	// 游戏服务器地址，login.php 与 order.php 在其下
	public static String SERVER_URL = "https://203.0.113.10:8080/";
	// 登录后游戏服务器给出的账号
	public static String ACCOUNT = "";
	// 最近一次下单的订单号
	public static String PAY_ORDER = null;
	// OpenSDK.init 的返回码
	public static int rectcode = -1;
}
