/*
 * Stand-in for Huawei's billing service. No payment can be made here, so every order ends unpaid:
 * the handler gets NOT_PAID as returnCode, with the order's requestId.
 */
package com.android.huawei.pay.plugin;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MobileSecurePayHelper implements IHuaweiPay {
	public static final String NOT_PAID = "30000";

	@Override
	public void startPay(Activity activity, Map<String, Object> payInfo, IPayHandler handler) {
		Log.i("MobileSecurePayHelper", "startPay " + payInfo);
		Map<String, String> payResp = new HashMap<String, String>();
		payResp.put("returnCode", NOT_PAID);
		payResp.put("requestId", String.valueOf(payInfo.get("requestId")));
		handler.onFinish(payResp);
	}
}
