/*
 * Stand-in for the Huawei sign-in service (OpenSDK). init keeps the callback; start signs in the
 * player named by the system property hwid.user (DEFAULT_USER when unset) with a token of its own
 * making. An empty hwid.user is a sign-in that the player cancelled: the callback gets null.
 */
package com.huawei.opensdk;

import android.app.Activity;
import android.util.Log;

import com.huawei.gamebox.buoy.sdk.inter.UserInfo;

import java.util.HashMap;
import java.util.UUID;

public class OpenSDK {
	public static final String DEFAULT_USER = "10001";
	private static UserInfo userInfo;

	public static int init(Activity activity, String appId, String cpId, String privateKey, UserInfo info) {
		Log.i("OpenSDK", "init " + appId);
		userInfo = info;
		return 0;
	}

	public static void start() {
		String user = System.getProperty("hwid.user", DEFAULT_USER);
		if (user.isEmpty()) {
			userInfo.dealUserInfo(null);
			return;
		}
		HashMap<String, String> player = new HashMap<String, String>();
		player.put("loginStatus", "1");
		player.put("userID", user);
		player.put("accesstoken", UUID.randomUUID().toString());
		userInfo.dealUserInfo(player);
	}
}
