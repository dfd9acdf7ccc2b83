/*
 * Posts a JSON body to a signing URL on a background thread and hands the reply text to a
 * listener. onStart runs before the work, callServer runs in doInBackground, and onResult receives
 * its return value afterwards on the UI thread. callServer returns the body for HTTP 200, a fixed
 * error message for 204 or any exception, and an empty string for every other status.
 */
package com.syvovio.mobao;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
  *<p>文件名: MoBaoHttpNetTask.java</p>
  *<p>Description: 访问网络任务</p>
*/
public class MoBaoHttpNetTask extends AsyncTask<Void, Void, String>{

	private static final String LOG_TAG = "httpNet";
	/**
	 * Must be non-null: onPreExecute and onPostExecute call it without a check.
	 */
	private MoBaoHttpOnStatus onStatus = null;
	/** 魔宝支付请求的签名URL */
	private String signUrl = "";
	/** 原始数据 */
	private String dataStr = "";
	
	public MoBaoHttpNetTask(String dataStr ,String signUrl ,MoBaoHttpOnStatus onStatus){
		this.signUrl = signUrl;
		this.onStatus = onStatus;
		this.dataStr = dataStr;
		Log.d(LOG_TAG , dataStr);
	}
	
	@Override
	protected void onPreExecute() {
		onStatus.onStart();
	}
	
	@Override
	protected void onPostExecute(String result) {
		onStatus.onResult(result);
	}
	
	// 正在执行（子线程执行）
	@Override
	protected String doInBackground(Void... arg0) {
		String result = callServer();
		return result;
	}
	
	/** 访问网络并返回结果的逻辑 */
	public String callServer(){
		
		String result = "";
		HttpClient client = null;
    	try {
			HttpPost request = new HttpPost(signUrl);
			StringEntity requestEntity = new StringEntity(dataStr);
			Log.i("测试", "魔宝待签名数据="+dataStr);
			Log.i("测试", "魔宝签名URL="+signUrl);
			requestEntity.setContentType("application/json");
			request.setEntity(requestEntity);
			client = new DefaultHttpClient();
			// Connect and read each wait up to 10 seconds; a timeout throws and yields the error
			// message.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
		            10000);  //设置连接超时
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
		    		10000); //设置读取超时   
			HttpResponse httpResponse = client.execute(request);
			int statuscode = httpResponse.getStatusLine().getStatusCode();   
			Log.i("测试", "魔宝签名HTTP状态码="+statuscode);
			if (statuscode == HttpStatus.SC_OK) {   
				HttpEntity entity = httpResponse.getEntity(); 
				result = (EntityUtils.toString(entity, "utf-8"));
				Log.i("测试", "魔宝签名成功返回数据="+result);
			} else if (statuscode == HttpStatus.SC_NO_CONTENT) {
				result = "无法连接到服务器";
			}
		} catch (Exception e) {
			result = "无法连接到服务器";
			e.printStackTrace();
		} finally {
			// The connection manager is shut down whether execute succeeded or threw. client is
			// null only when the failure came before it was created.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
    	return result;
	}
}
