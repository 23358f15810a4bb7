/*
 * Bridges a Unity game to the Huawei buoy SDK, its payment plugin and a voice recording library,
 * and reports every outcome back through UnitySendMessage to the GameObject named in init. init
 * must run first, because it sets the target name that every callback is sent to. login starts the
 * Huawei SDK, then posts the Huawei token to the game server's login.php and stores the returned
 * account in GlobalParam.ACCOUNT. rationRecharge sends that account to order.php, keeps the
 * returned order, sign and notify URL in static fields, and then doPay passes them to the Huawei
 * pay helper, whose handler reports the result. The activity lifecycle methods show, hide or
 * destroy the floating window.
 */
package com.sysanor.sdk.huawei;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.WindowManager;

import com.android.huawei.pay.plugin.IHuaweiPay;
import com.android.huawei.pay.plugin.IPayHandler;
import com.android.huawei.pay.plugin.MobileSecurePayHelper;
import com.huawei.gamebox.buoy.sdk.impl.BuoyOpenSDK;
import com.huawei.gamebox.buoy.sdk.inter.UserInfo;
import com.huawei.gamebox.buoy.sdk.util.DebugConfig;
import com.huawei.hwid.openapi.OpenHwID;
import com.huawei.opensdk.OpenSDK;
import com.sysanor.sdk.huawei.net.ReqTask;
import com.fenlenor.RecordLib.RecordLib;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThridPlatform extends UnityPlayerActivity implements Platform {
	public static final String TAG = "HwSdkHelper";
	/**
	 * Built only after login.php replies with code 0; uid, token, channel label and account are
	 * filled and the other keys are left empty.
	 */
	private static JSONObject loginResult;
	private static boolean isBackKeyEnable = true;

	/**
	 * These three hold the last order.php reply and are read by doPay; a reply without code 0
	 * leaves the previous values in place.
	 */
	public static String sign = null;
	public static String order = null;
	public static String notifyUrl = null;
	
	private static Boolean isInitFinish = false;
    /**
     * Name of the Unity GameObject that receives callbacks; it stays empty until init is called.
     */
    public String SDKListening = ""; 
    
    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onResume() {
    	// openSDK is null until login runs, and login assigns it the same BuoyOpenSDK singleton,
    	// so both branches act on one object and differ only in locking.
    	if (openSDK != null) {
			synchronized (openSDK) {
				openSDK.showSmallWindow(this);
			}
		} else {
			BuoyOpenSDK.getIntance().showSmallWindow(this);
		}
        super.onResume();
	}

    @SuppressLint("NewApi")
	@Override
    protected void onPause() {
		if (openSDK != null) {
			synchronized (openSDK) {
				openSDK.hideSmallWindow(this);
				openSDK.hideBigWindow(this);
			}
		} else {
			BuoyOpenSDK.getIntance().hideSmallWindow(this);
			BuoyOpenSDK.getIntance().hideBigWindow(this);
		}
		super.onPause();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (openSDK != null) {
			synchronized (openSDK) {
				openSDK.destroy(this);
			}
		} else {
			BuoyOpenSDK.getIntance().destroy(this);
		}
		// Releases Huawei ID resources after the activity and floating window are torn down;
		// releaseResource does the same on demand.
		OpenHwID.releaseResouce();
	}

    @Override
    public void login(String data) {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			openSDK = BuoyOpenSDK.getIntance();
    			// OpenSDK.start is called only when init returns 0; the result code is also
    			// published in GlobalParam.rectcode.
    			int rectcode = OpenSDK.init(UnityPlayer.currentActivity, "YOUR_APP_ID", "YOUR_CP_ID", GlobalParam.BUO_SECRET,
    			new UserInfo() {
    				@Override
    				public void dealUserInfo(HashMap<String, String> userInfo) {
    					// A null userInfo counts as a failed login.
    					if (userInfo == null) {
    						sendMessageToUnity("SdkLoginFailedCallBack", "");
    					} else {
    						// Only loginStatus "1" continues to the server check; any other value,
    						// or a missing key, reports failure.
    						if ("1".equals(userInfo.get("loginStatus"))) {
    							isBackKeyEnable = false;
    							String accesstoken = userInfo.get("accesstoken");
    		    				String uid = userInfo.get("userID");
    		    				
    		    				Map<String,String> param = new HashMap<String,String>();
    		    				param.put("channellabel", "huawei");
    		    				param.put("token", accesstoken);
    		    				param.put("uid", uid);
    		    				param.put("username", "");
    		    				
    		    				ReqTask loginTask = new ReqTask(new ReqTask.Delegate() {
    									String account = null;
    									@Override
    									public void execute(String data) {
    										try {
    											JSONObject reply = new JSONObject(data);
    											// optInt yields 0 when code is absent or not a
    											// number, so such a reply takes the success branch;
    											// getString then throws if account is missing, and
    											// the outer catch reports failure.
    											int code = reply.optInt("code");
    											if(code == 0){
    												account = reply.getString("account");
    												// rationRecharge reads this account, so the server
    												// login must succeed before any payment.
    												GlobalParam.ACCOUNT = account;
    												isInitFinish = true;
    												try {
    				    	    					loginResult = new JSONObject();
    			    							loginResult.put("username", "");
    			    							loginResult.put("uid", uid);
    			    							loginResult.put("token", accesstoken);
    			    							loginResult.put("channelid", "");
    			    							loginResult.put("productcode", "");
    			    							loginResult.put("channeluid", "");
    			    							loginResult.put("customparams", "");
    			    							loginResult.put("channellabel", "huawei");
    			    							loginResult.put("account", account);
    			    							
    			    							sendMessageToUnity("SdkLoginSuccessCallBack",loginResult.toString());
    			    						} catch (JSONException e) {
    			    							e.printStackTrace();
    			    						}
    											}else {
    												sendMessageToUnity("SdkLoginFailedCallBack","");
    											}
    											
    										} catch (JSONException e) {
    											sendMessageToUnity("SdkLoginFailedCallBack","");
    											e.printStackTrace();
    										}
    									}
    							}, param,GlobalParam.SERVER_URL + "login.php");
    		    				loginTask.execute();
        						isBackKeyEnable = true;
        						openSDK.showSmallWindow(UnityPlayer.currentActivity);
    						} else {
    							sendMessageToUnity("SdkLoginFailedCallBack", "");
    						}
    					}
    				}
    			});
    			
    			GlobalParam.rectcode = rectcode;
    			if(rectcode == 0){
    				OpenSDK.start();
    			}
    		}
    	});
    	
    }
    
    @Override
    public void init(String name){
    	// ChangeUserReceiver gets the same name so its messages reach the same GameObject.
    	SDKListening = name;
    	ChangeUserReceiver.SDKListening = name;
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reports success at once without touching the Huawei SDK, which is only
				// initialised in login.
				sendMessageToUnity("SdkInitCallBack", "");
			}
		});
    }
    
    /**
     * Does nothing; payments go through rationRecharge.
     */
    @Override
  	public void recharge(final String uid, final String gid, final String name,
  	   				 final String server, final String serverName, final String body, final int itemprice, 
  	   				 final int count,final String serverUserId , final String payurl, final String security) {}
       
    
	/**
	 * Lifecycle methods synchronize on this object when it is set.
	 */
	BuoyOpenSDK openSDK = null;
	
	private int retCode = 100;
	/**
	 * Shared by every payment: returnCode "0" sends the success callback and every other code
	 * sends the failure callback; "30002" differs only in the logged text.
	 */
	private IPayHandler payHandler = new IPayHandler() {
		@Override
		public void onFinish(Map<String, String> payResp) {
			DebugConfig.d(TAG, "支付结束：payResp= " + payResp);
			String result = "支付未成功！";

			DebugConfig.d(TAG, "支付结束，返回码： returnCode=" + payResp.get("returnCode"));

			// 0 - 支付成功
			if ("0".equals(payResp.get("returnCode"))) {
				result = "支付成功！";
				sendMessageToUnity("SdkRationRechargeSuccessCallBack", "");
				//充值成功
			}
			// 30002 - 支付结果查询超时
			else if ("30002".equals(payResp.get("returnCode"))) {
				result = "支付结果查询超时！";
				sendMessageToUnity("SdkRationRechargeFailCallBack", "");
			}
			// 其它错误码 - 支付失败
			else {
				sendMessageToUnity("SdkRationRechargeFailCallBack", ""); 
				//充值失败
			}
			
			DebugConfig.d(TAG, "支付结果 result = " + result);
		}
	};
    
	@Override
	public void rationRecharge(final String uid, final String gid, final String name,
  	   				 final String server, final String serverName, final int total, final String unitName, 
  	   				 final int count,final String serverUserId , final String payurl, final String security,final String type) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Request fields for order.php; account comes from the server login in login.
    			Map<String,String> param = new HashMap<String,String>();
				param.put("channelLabel", "huawei");
				param.put("total", String.valueOf(total));
				param.put("unitName",unitName);
				param.put("count",count+"");
				param.put("account",GlobalParam.ACCOUNT);
				param.put("name",name);
				param.put("gid",gid);
				param.put("server",server);
				param.put("type",type);

				ReqTask orderTask = new ReqTask(new ReqTask.Delegate() {
					@Override
					public void execute(String data) {
						try {
							JSONObject reply = new JSONObject(data);
							int code = reply.optInt("code");
							// As in login, a reply with no code counts as 0; a missing order, sign
							// or rechargeCallBackUrl throws and is caught after some fields may
							// already be updated.
							if (code == 0) {
								order = reply.getString("order");
								sign = reply.getString("sign");
								notifyUrl = reply.getString("rechargeCallBackUrl");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// doPay runs even when the code is not 0 or parsing failed, using whatever
						// order, sign and notifyUrl currently hold.
						GlobalParam.PAY_ORDER = order;
						doPay(uid,gid,name,server,serverName,total,unitName,count,serverUserId,payurl,sign);
					}
				}, param,GlobalParam.SERVER_URL + "order.php");
				orderTask.execute();
    		}
    	});
	}
	
	public void doPay(String uid, String gid, String name,String server,String serverName,int total, String unitName,int count,String serverUserId,String payurl, String serverSign){				
	    Map<String, Object> payInfo = new HashMap<String, Object>();
	    // Integer division drops the remainder before ".00" is appended: total 650 gives "6.00"
	    // and total 99 gives "0.00".
	    payInfo.put("amount", total/100+".00");  //支付金额
	    payInfo.put("productName", unitName);  // 商品名称
	    // The order number comes from the static field filled by order.php, not from a parameter.
	    payInfo.put("requestId", order);  // 订单号码
	    // Count and unit name are joined with no space, so 10 and "gems" give "10gems".
	    payInfo.put("productDesc", count+unitName);  // 商品描述
	    payInfo.put("userName", "示例工作室");  // 开发者用户名字
	    payInfo.put("applicationID", "YOUR_APP_ID");  // CP应用ID（华为应用ID）
	    payInfo.put("userID", "YOUR_CP_ID");  // 联运账号
	    payInfo.put("sign", serverSign);  //  签名    
	    // Taken from rechargeCallBackUrl in the order.php reply.
	    payInfo.put("notifyUrl", notifyUrl);  // 支付结果异步通知栏目地址
	    payInfo.put("serviceCatalog", "X6");  // 支付服务类型
	    payInfo.put("screentOrient", 2);  // 屏幕方向
	       
	    IHuaweiPay payHelper = new MobileSecurePayHelper();
	    // The outcome arrives asynchronously in payHandler.onFinish.
	    payHelper.startPay(UnityPlayer.currentActivity, payInfo, payHandler);
	    
	}
	
	/**
	 * Extra role data is accepted and ignored.
	 */
	@Override
	public void setExtData(String uid, String gid, String name,
			int level, int serverid, String servename, int gold,
			int vip, String guild) {
		
	}

	@Override
	public void beginRecord(String account,String serverUrl, float maxTime) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Both callbacks are registered before recording starts, so a timeout or finish
				// during this recording reaches Unity; each call replaces the previous callbacks.
				RecordLib.getInstance().setRecordTimeoutCallBack(new RecordLib.RecordTimeoutCallBack() {					
					@Override
					public void RecordTimeout() {
						sendMessageToUnity("SdkRecordTimeoutCallBack", "");
					}
				});
				RecordLib.getInstance().setRecordFinishedCallBack(new RecordLib.RecordCallBack() {
					
					@Override
					public void UploadRecord(String recorderPath, String recorderName, float time) {
						JSONObject json = new JSONObject();
						try {
							json.put("filePath", recorderPath);
							json.put("fileName", recorderName);
							// The duration is sent as a string, not a number.
							json.put("fileTime", String.valueOf(time));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// If a put fails, the JSON built so far is still sent.
						sendMessageToUnity("SdkUploadRecordCallBack", json.toString());
					}
				});
				
				RecordLib.getInstance().beginRecord(account,serverUrl,maxTime);		
			}
		});
	}

	@Override
	public void stopRecord() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	    	@Override
				public void run() {
	    		RecordLib.getInstance().stopRecord();
	    	}
		});
	}

	@Override
	public void playRecord(final String fileName, String serverUrl) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	    	@Override
				public void run() {
	    		// The callback's fileName is the one the library reports, which shadows the
	    		// method's own fileName parameter.
	    		RecordLib.getInstance().setPlayRecordFinishedCallBack(new RecordLib.PlayCallBack() {					
					@Override
					public void PlayRecordFinished(String fileName) {
						sendMessageToUnity("SdkPlayRecordFinishedCallBack", fileName);
					}
				});
	    		RecordLib.getInstance().playRecord(fileName,serverUrl);
	    		
	    	}
		});	
	}
	
	/**
	 * Logging out is not handled here.
	 */
	@Override
	public void logout(String data) {
	}

	@Override
	public void exit(){
		// Tells Unity to log out directly, on the calling thread, without any SDK call.
		sendMessageToUnity("SdkLogoutProvideCallBack", "");
	}

	@Override
	public void userCenter() {
	}

	@Override
	public void releaseResource() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			// Runs on the UI thread; onDestroy also calls it.
    			OpenHwID.releaseResouce();
    		}
    	});
	}

	@Override
	public void sendMessageToUnity(final String MethodName,final String data) {
		// With an empty SDKListening, before init, the message has no named target.
		UnityPlayer.UnitySendMessage(SDKListening, MethodName, data);
	}

}
