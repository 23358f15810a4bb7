/*
 * Stand-in for the Unity player (an engine that is not rebuilt here). It keeps the activity that
 * hosts the game and logs each message that the plug-in sends to the game, under the tag TAG, as
 * object.method(param).
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String param) {
		Log.i(TAG, object + "." + method + "(" + param + ")");
	}
}
