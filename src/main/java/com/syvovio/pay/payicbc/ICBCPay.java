/*
 * Runs an ICBC payment by posting the bill to signUrl and copying the reply's
 * credential.icbc.orderInfo fields into instance fields. Those fields are repacked as JSON and
 * passed to ICBCPayActivity, which shows the bank page. Failures along the way finish the caller
 * with 20488; otherwise the outcome arrives later through icbcPayResult.
 */
package com.syvovio.pay.payicbc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import com.syvovio.pay.net.PayHttpNetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ICBCPay {
    private String tranData;
    private String merSignMsg;
    private String merCert;
    /**
     * Static so that the static icbcPayResult, called from ICBCPayActivity, can finish the
     * activity stored by the most recent icbcPay call.
     */
    private static Activity  activity;
    public void icbcPay(final Activity context,String bill,String signUrl){
		activity=context;
		final ProgressDialog dialog=ProgressDialog.show(activity, null, "加载中...");
		PayHttpNetTask task=new PayHttpNetTask(bill,signUrl, "POST",new PayHttpNetTask.HttpOnStatus() {		
			
			@Override
			public void onSuccess(String result) {
			if(result.contains("merSignMsg")){
				prepareData(result);
			}else{
				activity.setResult(20488);
				activity.finish();
			}
			dialog.cancel();
		}
		
		@Override
		public void onFail() {	
			activity.setResult(20488);
			activity.finish();
			dialog.cancel();
		}

	});
	task.execute();
    }

    /**
     * 服务器返回的json，还需要解析
     * @param response
     */
    private void prepareData(String response){
    	try {
			JSONObject obj=new JSONObject(response);
			// getJSONObject and getString throw when a key is missing, and the catch turns that
			// into result 20488.
			JSONObject jsonOrderInfo = obj.getJSONObject("credential")
					.getJSONObject("icbc")
					.getJSONObject("orderInfo");
			tranData=jsonOrderInfo.getString("tranData");
			merSignMsg=jsonOrderInfo.getString("merSignMsg");
			merCert=jsonOrderInfo.getString("merCert");
	    	startPayActivity();
		} catch (Exception e) {
			activity.setResult(20488);
			activity.finish();
			e.printStackTrace();
		}
    }
    
    private void startPayActivity(){
    	String payData=getPayData();
    	if(TextUtils.isEmpty(payData)){
    		activity.setResult(20488);
			activity.finish();
    	}else{
    		Intent intent=new Intent(activity,ICBCPayActivity.class);
    		intent.putExtra("data", getPayData());
    		// The caller stays open beneath the web page; icbcPayResult finishes it later rather
    		// than this method.
    		activity.startActivityForResult(intent, 1);
    		
    	}
    }

	public static void icbcPayResult(int resultCode) {
		activity.setResult(resultCode);
		activity.finish();
	}
	/**
	 * 将工商银行支付数据转换为json格式
	 * @return
	 */
	private String getPayData(){
		JSONObject json=new JSONObject();
		try {
			json.put("tranData", tranData);
			json.put("merSignMsg", merSignMsg);
			json.put("merCert", merCert);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

}
