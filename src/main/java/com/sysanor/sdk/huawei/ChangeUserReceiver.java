/*
 * Forwards any broadcast it receives to Unity as a logout, sending SdkLogoutCallBack with an empty
 * argument to the object named in SDKListening.
 */
package com.sysanor.sdk.huawei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

// 收到广播时通知Unity登出
public class ChangeUserReceiver extends BroadcastReceiver {
    /**
     * Starts empty and must be set to the receiving Unity object's name before a broadcast
     * arrives.
     */
    public static String SDKListening = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        sendMessageToUnity("SdkLogoutCallBack", "");
    }

    public void sendMessageToUnity(String methodName, String methodParam) {
        UnityPlayer.UnitySendMessage(SDKListening, methodName, methodParam);
    }

}
