/*
 * Runs one HTTP GET or POST off the main thread with a client from SSLSocketFactoryEx and delivers
 * the outcome to an HttpOnStatus callback on the UI thread. doInBackground calls callServer, which
 * returns either the response body or the marker "Fail". onPostExecute turns "Fail" or an empty
 * string into onFail and any other body into onSuccess. A body of exactly "Fail" from a 200
 * response is therefore reported as failure.
 */
package com.syvovio.pay.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvovio.pay.utils.L;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HTTP连接的工具类
 */
public class PayHttpNetTask extends AsyncTask<Void, Void, String> {

	private String content = "";
	private String url = "";
	private HttpOnStatus httpOnStatus;
	/**
	 * Must equal Constant.HTTP_GET or Constant.HTTP_POST; any other value sends nothing and yields
	 * "Fail".
	 */
	private String type="";

	/**
	 * HTTPNetTask的构造函数
	 * 
	 * @param content
	 *            请求内容
	 * @param url
	 *            请求URL
	 * @param type
	 *            请求方式
	 * @param httpOnStatus
	 *            回调函数
	 */
	public PayHttpNetTask(String content, String url,String type, HttpOnStatus httpOnStatus) {
		this.content = content;
		this.url = url;
		this.httpOnStatus = httpOnStatus;
		this.type=type;
	}

	/**
	 * 回调函数
	 */
	public interface HttpOnStatus {
		/**
		 * 如果成功则执行onSuccess
		 * 
		 * @param responStatus
		 *            返回内容
		 */
		public void onSuccess(String responStatus);

		/**
		 * 如果执行失败，则执行onFail
		 */
		public void onFail();
	}

	@Override
	protected void onPostExecute(String result) {
		// An empty body, even from a 200 response, is also reported through onFail.
		if (!TextUtils.isEmpty(result)) {
			if (result.equals("Fail")) {
				httpOnStatus.onFail();
			} else {
				httpOnStatus.onSuccess(result);
			}
		} else {
			httpOnStatus.onFail();
		}

	}

	@Override
	protected String doInBackground(Void... arg0) {
		return callServer();
	}

	private String callServer() {
		String result = "";
		HttpClient httpClient = null;
		try {
			
			
			// Both requests are built, but only the one matching type is sent; content only
			// reaches the server in a POST.
			HttpGet httpGet=new HttpGet(url);
			HttpPost httpPost = new HttpPost(url);
			// 准备传送的内容
			L.i("访问内容是" + content + ";访问url是" + url+";访问的方式是"+type);
			StringEntity stringEntity = new StringEntity(content, HTTP.UTF_8);

			// 设置头部为json
			stringEntity.setContentType("application/json;charset=utf-8");
			httpPost.setEntity(stringEntity);

			// ----------参数设置-----------------
			httpClient = SSLSocketFactoryEx.getNewHttpClient();
			HttpParams params = httpClient.getParams();
			// The same 10-second limit is used both for opening the connection and for waiting on
			// data.
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					Constant.HTTP_RUNTIME);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT,
					Constant.HTTP_RUNTIME);
			//----------并且发送----------
			HttpResponse httpResponse=null;
			if(Constant.HTTP_GET.equals(type)){
				httpResponse = httpClient.execute(httpGet);
			}else if(Constant.HTTP_POST.equals(type)){
				httpResponse = httpClient.execute(httpPost);
			}

			if (httpResponse == null) {
				result = "Fail";
			} else {
				// The body is read for every status and then replaced by "Fail" unless the status
				// is 200.
				int statuscode = httpResponse.getStatusLine().getStatusCode();
				L.i("访问完成，状态码是" + statuscode);
				result = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);

				if (statuscode == Constant.HTTP_OK) {
					L.i("HTTP访问成功得到的结果是" + result + ";访问方式是" + url);
				} else {
					result = "Fail";
				}
			}
		} catch (Exception e) {
			// Exceptions such as a malformed URL, a timeout or an I/O error all become "Fail".
			result = "Fail";
			L.i("HTTP访问因为异常失败了，" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				// Each task builds its own client, so it is shut down here to release its
				// connections whether the call succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

}
