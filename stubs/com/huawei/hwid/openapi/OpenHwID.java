/*
 * Stand-in for the Huawei ID service: it holds nothing, so releasing only logs.
 */
package com.huawei.hwid.openapi;

import android.util.Log;

public class OpenHwID {
	public static final String TAG = "OpenHwID";

	public static void releaseResouce() {
		Log.i(TAG, "releaseResouce");
	}
}
