/*
 * Contract for a platform SDK adapter, through which the game drives init, login, logout, payment,
 * the user centre, recording and exit using one type. Several methods take a callback string, and
 * the messages are sent back through sendMessageToUnity.
 */
package com.sysanor.sdk.huawei;

public interface Platform {

    void exit();
    void logout(final String callback);
    void beginRecord(final String account, final String serverUrl, float maxTime);
    void stopRecord();
    void playRecord(final String fileName, final String serverUrl);
    void rationRecharge(final  String uid, final String gid, final String name, final String server,
                       final String serverName, final int total,final String unitName,final int count,
                       final String serverUserId,final String payurl,final String security,final String type);
    void recharge(final String uid, final String gid, final String name,
                  final String server,final String serverName, final String body,
                  final int itemprice,final int count,
                  final String serverUserId,final String payurl,final String security);

    void setExtData(final String uid, final String gid, final String name,
                             final int level, final int serverid, final String servename,
                             final int gold, final int vip, final String guild);
    void init(final String name);
    void login(final String callback);
    void userCenter();
    void releaseResource();
    /**
     * Uses the same methodName/methodParam pair that ChangeUserReceiver passes to
     * UnityPlayer.UnitySendMessage.
     */
    void sendMessageToUnity(String methodName, String methodParam);
}
