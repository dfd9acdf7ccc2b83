/*
 * Starts a payment through the MoBao client app. If the app is present, the bill is posted to a
 * URL, and the reply is parsed into direct-pay parameters passed to MoboPlusService.directPay;
 * otherwise the bundled installer is started. The activity is kept in a field because payAction,
 * run later from the network callback, needs it. A network failure, an install error or a
 * malformed reply each end the activity with result 0x5008.
 */
package com.syvovio.mobao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.syvovio.pay.net.PayHttpNetTask;
import com.mobo.moboplus.MoboPlusService;
import com.mobo.moboplus.params.DirectPayRequestParams;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
  *<p>文件名: MoBaoPay.java</p>
  *<p>Description: 魔宝支付</p>
*/
public class MoBaoPay {
	
	/**
	 * Set by startPay and read by payAction, so startPay must run before payAction is used.
	 */
	Activity activity;
	
	public void startPay(final Activity activity , String bill , String url){
		this.activity = activity;
    	if(MoboPlusService.isServerInstalled(activity)){
			Toast.makeText(activity,"魔宝已经安装" , Toast.LENGTH_LONG).show();
			final ProgressDialog dialog = ProgressDialog.show(activity , null ,"加载中...");
    		PayHttpNetTask payNet = 
    				new PayHttpNetTask(bill ,url , "POST", new PayHttpNetTask.HttpOnStatus() {
    			@Override
    			public void onSuccess(String result) {
    				// The dialog closes only after payAction returns, so it stays up while the
    				// reply is parsed and directPay is called.
    				payAction(result);
    				dialog.cancel();
    			}
    			@Override
    			public void onFail() {
    				activity.setResult(0x5008);     // 支付异常
    				activity.finish();
    				dialog.cancel();
    			}
    		});
    		
    		payNet.execute();
		}else{
			Toast.makeText(activity, "魔宝未安装", Toast.LENGTH_LONG).show();
			try {
				// No payment is attempted on this path; only an IOException from the install ends
				// the activity.
				MoboPlusService.installServer(activity, "mmps_v1.1.0.1.apk");
			} catch (IOException e) {
				activity.setResult(0x5008);     // 支付异常：魔宝无法安装
				activity.finish();
				e.printStackTrace();
			}
		}
		
    	
	}
	
	/**
	  * 魔宝数据分析和支付动作
	  * @param jsonString  魔宝data数据
	  */
	protected void payAction(String jsonString) {
		DirectPayRequestParams dParams = new DirectPayRequestParams();
		try {
			JSONObject js = new JSONObject(jsonString);
			// The reply must nest the fields under credential.mobao.orderInfo.payElements; a
			// missing level throws JSONException and ends the activity.
			JSONObject orderInfo = js.getJSONObject("credential").getJSONObject("mobao") .getJSONObject("orderInfo");
			
			JSONObject payElements = orderInfo.getJSONObject("payElements");
			
			parseRsu2Object(dParams, payElements);
			
			MoboPlusService.directPay(activity, dParams);
		} catch (JSONException e) {
			activity.setResult(0x5008);     // 支付异常
			activity.finish();
			e.printStackTrace();
		}
		
	}

	@SuppressLint("SimpleDateFormat")
	public void parseRsu2Object(DirectPayRequestParams rq, JSONObject jo) {
		// optString gives an empty string for an absent key, so missing fields reach directPay
		// empty instead of failing here. Two keys differ from the field names: orderNo fills
		// tradeNo and signMsg fills sigMessage.
		rq.apiName = jo.optString("apiName");
		rq.apiVersion = jo.optString("apiVersion");
		rq.platformID = jo.optString("platformID");
		rq.merchNo = jo.optString("merchNo");
		rq.tradeNo = jo.optString("orderNo");
		rq.tradeDate = jo.optString("tradeDate");
		rq.amt = jo.optString("amt");
		rq.merchUrl = jo.optString("merchUrl");
		rq.merchParam = jo.optString("merchParam");
		rq.tradeSummary = jo.optString("tradeSummary");
		rq.sigMessage = jo.optString("signMsg");
		Log.i("测试", "魔宝支付实体的数据：amt="+rq.amt 
				+";apiName="+rq.apiName+";apiVersion="+rq.apiVersion
				+";merchNo="+rq.merchNo+";merchUrl="+rq.merchUrl
				+";platformID="+rq.platformID+";sigMessage="+rq.sigMessage
				+";tradeDate="+rq.tradeDate+";tradeNo="+rq.tradeNo
				+";tradeSummary="+rq.tradeSummary+";merchParam="+rq.merchParam);
	}

}
