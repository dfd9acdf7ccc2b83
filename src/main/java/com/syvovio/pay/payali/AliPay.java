/*
 * Starts an Alipay payment by posting the bill to signUrl, reading an orderInfo string from the
 * server reply and handing that string to the Alipay SDK. Every path ends by setting a result code
 * on the given activity and finishing it.
 */
package com.syvovio.pay.payali;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alipay.sdk.app.PayTask;
import com.syvovio.pay.net.PayHttpNetTask;
import com.syvovio.pay.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class AliPay {
	public final static String TAG="alipay";	
	Activity activity;

	/**
	 * 调用支付宝支付
	 * @param activity activity
	 * @param bill 账单数据（内部请保证json数据的规范性）
	 * @param signUrl 服务器地址
	 */
	public void startAliPay(final Activity activity,String bill,String signUrl){
		this.activity=activity;
		final ProgressDialog diaL=ProgressDialog.show(activity, null, "加载中...");
		PayHttpNetTask task=new PayHttpNetTask(bill,signUrl, "POST", new PayHttpNetTask.HttpOnStatus() {
			@Override
			public void onSuccess(final String result) {
				// A reply without total_fee counts as a failed signing request, and the activity
				// finishes with 20497 without contacting Alipay.
				if(result.contains("total_fee")){
					// PayTask.pay blocks until Alipay returns, so it runs on a new thread. The
					// dialog is cancelled right after the thread starts, not after the payment
					// completes.
					new Thread(){public void run() {
						alipayAction(result);
					};}.start();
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

	private void alipayAction(String result) {
		String orderInfo=null;
		JSONObject json;
		try {
			json = new JSONObject(result);
			JSONObject jsonCredential = json.getJSONObject("credential");
			JSONObject jsonAlipay = jsonCredential.getJSONObject("alipay");
			orderInfo = jsonAlipay.getString("orderInfo");
		} catch (JSONException e) {
			activity.setResult(20497);
			activity.finish();
			e.printStackTrace();
			return;
		}
		PayTask task=new PayTask(activity);	//阿里支付sdk客户端支付类生成
		String resulr =task.pay(orderInfo);//调用阿里配置好的支付接口，返回阿里支付结果
		L.i("测试", "支付宝支付数据="+orderInfo);
		L.i("测试", "支付宝支付结果是"+resulr);
		// Each of five known status strings maps to its own result code; any other status ends
		// with 20485.
		String payResult = getResultStatus(resulr);//提取返回状态码
		L.i("测试", "支付宝支付返回状态码="+payResult);
		//处理结果
		if(payResult!=null&&payResult.equals("9000")){
			activity.setResult(20481);
			activity.finish();
		}else if(payResult!=null&&payResult.equals("8000")){
			activity.setResult(20499);
			activity.finish();
		}else if(payResult!=null&&payResult.equals("4000")){
			activity.setResult(20502);
			activity.finish();
		}else if(payResult!=null&&payResult.equals("6001")){
			activity.setResult(20500);
			activity.finish();
		}else if(payResult!=null&&payResult.equals("6002")){
			activity.setResult(20501);
			activity.finish();
		}else{
			activity.setResult(20485);
			activity.finish();
		}
	}

	/**
	 * 从支付宝返回结果中截取 Status={...} 中的状态码
	 * @param result
	 * @return
	 */
	private String getResultStatus(String result) {
		// Example: for "resultStatus={9000};memo={...}", i is 6, the start is 14 and j is 18,
		// giving "9000". If "};memo" is absent, j is -1 and substring throws.
		int i = result.indexOf("Status={");
		int j = result.indexOf("};memo");
		return result.substring("Status={".length() +i, j);
	}
}
