/*
 * Contract for a platform SDK adapter, through which the game drives init, login, logout, payment,
 * the user centre, recording and exit using one type. Several methods take a callback string, and
 * the messages are sent back through sendMessageToUnity.
 */
package com.sysanor.sdk.huawei;

public interface Platform {

    void exit();
    void logout(final String callback);
    void beginRecord(final String viewId, final String eventId, float duration);
    void stopRecord();
    void playRecord(final String viewId, final String conf);
    void rationRecharge(final  String jsonStr, final String PETS, final String WILLS, final String PETSNAME,
                       final String CONPLATAREA, final int REMAINGOLD,final String ROLEID,final int ROLELEVEL,
                       final String CHAOITYPE,final String FSUPID,final String FUBLOOD,final String ZPPUID);
    void recharge(final String productId, final String billNo, final String goodsName,
                  final String gold,final String even, final String pets,
                  final int REMAINGOLD,final int ROLELEVEL,
                  final String FSUPID,final String FUBLOOD,final String ZPPUID);

    void setExtData(final String serverID, final String uid, final String userName,
                             final int ridIsMember, final int allCoin, final String nickName,
                             final int level, final int balance, final String cparaI);
    void init(final String mYtOisISParameter);
    void login(final String callback);
    void userCenter();
    void releaseResource();
    /**
     * Uses the same methodName/methodParam pair that ChangeUserReceiver passes to
     * UnityPlayer.UnitySendMessage.
     */
    void sendMessageToUnity(String methodName, String methodParam);
}
