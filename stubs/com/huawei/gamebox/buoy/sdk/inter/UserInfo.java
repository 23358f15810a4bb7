/*
 * Stand-in for the Huawei game SDK's sign-in callback: it gets the signed-in player, or null.
 */
package com.huawei.gamebox.buoy.sdk.inter;

import java.util.HashMap;

public interface UserInfo {
	void dealUserInfo(HashMap<String, String> userInfo);
}
