/*
 * Starts a WeChat payment by posting the bill to signUrl. If the reply looks valid, a new thread
 * builds a PayReq from its credential object and sends it through the WeChat SDK. Failures finish
 * the CHPayCfgActivity with 20497, while a sent request sets no result here.
 */
package com.syvovio.pay.paywx;

import android.app.ProgressDialog;

import com.syvovio.pay.CHPayCfgActivity;
import com.syvovio.pay.net.PayHttpNetTask;
import com.syvovio.pay.utils.L;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPay{	
	CHPayCfgActivity activity;
	public void startWXPay(CHPayCfgActivity activity,String bill,String signUrl){
		this.activity=activity;
		final ProgressDialog diaL=ProgressDialog.show(activity, null, "加载中...");
		PayHttpNetTask task=new PayHttpNetTask(bill,signUrl, "POST",new PayHttpNetTask.HttpOnStatus() {			
			@Override
			public void onSuccess(final String result) {
				// A reply without livemode counts as a failed request and finishes with 20497.
				if(result.contains("livemode")){ 
					new Thread(){
						public void run() {
							WXPayAction(result);
						};
					}.start();
				}else{
					activity.setResult(20497);
					activity.finish();					
				}
				diaL.cancel();
			}
			
			@Override
			public void onFail() {	
				activity.setResult(20497);
				activity.finish();
				diaL.cancel();
	
			}

		});
		task.execute();
	}

	private void WXPayAction(String result){
		JSONObject json;
		try {
			json = new JSONObject(result);
			JSONObject jsonCredential= json.getJSONObject("credential");
			PayReq request = new PayReq(); 
			// optString returns an empty string for a missing key, so absent fields do not throw;
			// only unparsable text or a missing credential object reaches the catch.
			String	appId=jsonCredential.optString("appid");
			request.appId=appId;
			IWXAPI msgApi =WXAPIFactory.createWXAPI(activity, null);
			// The app id is registered before sendReq, so the request goes out under the same id
			// that request.appId carries.
			msgApi.registerApp(appId);
            request.partnerId = jsonCredential.optString("partnerid");
            request.prepayId= jsonCredential.optString("prepayid");
            request.packageValue ="Sign=WXPay";
            request.nonceStr= jsonCredential.optString("noncestr");
            request.timeStamp= jsonCredential.optString("timestamp");
            request.sign= jsonCredential.optString("sign");
            boolean sendResult=msgApi.sendReq(request);
            L.i("微信支付回调结果"+sendResult);
		} catch (JSONException e) {
			e.printStackTrace();
			
			activity.setResult(20497);
			activity.finish();
		}
	}
}
