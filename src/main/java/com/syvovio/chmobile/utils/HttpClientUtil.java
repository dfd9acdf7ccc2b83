/*
 * Sends HTTP GET and POST requests through one shared client whose connect and read timeouts are
 * fixed at construction, and each request runs on its own new thread. Both methods take the same
 * path: optional headers parsed from a JSON object string, a Content-Type header, execution, then
 * a status check. A 200 response passes the decoded body and a JSON object of response headers to
 * onSuccess. Any other status, or any exception, goes to onFailure with a message. Callbacks run
 * on the worker thread, not on the caller's thread, so UI work inside them has to be posted back
 * by the caller.
 */
package com.syvovio.chmobile.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * Created once per instance and shared by every request thread that this instance starts.
	 */
	private HttpClient httpClient;

	public HttpClientUtil(int timeout) {
		HttpParams httpParams = new BasicHttpParams();
		// Timeouts are capped at 60000 ms, so 90000 becomes 60000. Smaller values pass through
		// unchanged, including 0, which this library treats as no timeout.
		if (timeout > 60000) {
			timeout = 60000;
		}
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		// The same value limits both establishing the connection and waiting for data on the
		// socket.
		HttpConnectionParams.setSoTimeout(httpParams, timeout);

		HttpClientParams.setRedirecting(httpParams, true);
		// Every request from this client sends this fixed User-Agent.
		String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		httpClient = new DefaultHttpClient(httpParams);
	}

	public void doGet(final String url, final String header,
			final String contentType, final String dataCharset, final HttpClientCallBack httpClientCallBack) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// ClientProtocolException extends IOException, so its catch below must stay ahead
				// of the IOException one. Any other IOException, not only a timeout, reports the
				// timeout message.
				try {
					HttpGet httpGet = new HttpGet(url);
					// An empty string skips custom headers. Otherwise header must be a JSON object
					// whose keys and string values become request headers, e.g. {"Token":"x"}. A
					// parse error is only printed, and the request still goes out.
					if (!"".equals(header)) {
						try {
							JSONObject headerObj = new JSONObject(header);
							Iterator<String> iterator = headerObj.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								httpGet.addHeader(key, headerObj.getString(key));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}	
					}
					// addHeader appends, so a Content-Type given in header is sent alongside this
					// one rather than replaced.
					httpGet.addHeader("Content-Type", contentType);
					HttpResponse httpResponse = httpClient.execute(httpGet);
					// Only exactly 200 counts as success. A 201, a 204 or an unfollowed redirect
					// all go to onFailure with the status line.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						JSONObject headerObj = new JSONObject();
						// A header repeated in the response, such as several Set-Cookie lines,
						// keeps only its last value because put overwrites the key.
						for (Header response : httpResponse.getAllHeaders()) {
							String key = response.getName();
							String value = response.getValue();
							headerObj.put(key, value);
						}
						// dataCharset decodes the body only when the response's Content-Type names
						// no charset.
						String responseStr = EntityUtils.toString(httpResponse.getEntity(), dataCharset);
						httpClientCallBack.onSuccess(responseStr, headerObj);
					} else {
						httpClientCallBack.onFailure("Error Response: "
								+ httpResponse.getStatusLine().toString());
					}
				} catch (ClientProtocolException clientException) {
					// 客户端提交的请求，不符合HTTP协议
					httpClientCallBack.onFailure("客户端提交的请求，不符合HTTP协议");
					clientException.printStackTrace();
				} catch (IOException ioException) {
					// Socket读写超时
					httpClientCallBack.onFailure("Socket读写超时");
					ioException.printStackTrace();
				} catch (Exception exception) {
					// 程序内部异常
					httpClientCallBack.onFailure("程序内部异常");
					exception.printStackTrace();
				}
			}
		}).start();
	}

	public void doPost(final String url, final String header, final String contentType,
			final String data, final String dataCharset, final HttpClientCallBack httpClientCallBack) {		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request is built before the try. A null contentType or data fails inside it
				// and is reported through the generic third failure message.
				HttpPost httpPost = new HttpPost(url);
				try {
					if (!"".equals(header)) {
						try {
							JSONObject headerObj = new JSONObject(header);
							Iterator<String> iterator = headerObj.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();
								httpPost.addHeader(key, headerObj.getString(key));
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}	
					}
					
					// Form bodies are rebuilt from data: it is split on &, then each piece is
					// split on its first =. For example, a=1&b=x=y&c gives (a,1), (b,x=y) and (c,
					// empty). UrlEncodedFormEntity encodes names and values again, so a value
					// already written as %20 is sent as %2520.
					if(contentType.equalsIgnoreCase("application/x-www-form-urlencoded"))
					{
						String[] params = data.split("&");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						for (String p : params) {
							String[] nameValue = p.split("=", 2);
							String name = nameValue[0];
							String value = nameValue.length > 1 ? nameValue[1] : "";
							nameValuePairs.add(new BasicNameValuePair(name, value));
						}
						// Only the form branch appends the charset to Content-Type. The other
						// branch sends contentType as given while still encoding data with
						// dataCharset.
						httpPost.addHeader("Content-Type", contentType + "; charset=" + dataCharset);
						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, dataCharset));
					}
					else
					{
						httpPost.addHeader("Content-Type", contentType);
						httpPost.setEntity(new StringEntity(data,dataCharset));
					}
					
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						JSONObject headerObj = new JSONObject();
						for (Header response : httpResponse.getAllHeaders()) {
							String key = response.getName();
							String value = response.getValue();
							headerObj.put(key, value);
						}
						String responseStr = EntityUtils.toString(httpResponse.getEntity(), dataCharset);
						httpClientCallBack.onSuccess(responseStr, headerObj);
					} else {
						httpClientCallBack.onFailure("Error Response: "
								+ httpResponse.getStatusLine().toString());
					}
				} catch (ClientProtocolException clientException) {
					// 客户端提交的请求，不符合HTTP协议
					httpClientCallBack.onFailure("客户端提交的请求，不符合HTTP协议");
					clientException.printStackTrace();
				} catch (IOException ioException) {
					// Socket读写超时
					httpClientCallBack.onFailure("Socket读写超时");
					ioException.printStackTrace();
				} catch (Exception exception) {
					// 程序内部异常
					httpClientCallBack.onFailure("程序内部异常");
					exception.printStackTrace();
				}
			}
		}).start();
	}



	/**
	 * @ClassName: HttpClientCallBack
	 * @Description: HttpClient回调函数
	 */
	public interface HttpClientCallBack {
		/**
		 * Receives the body decoded with the request's dataCharset and the response headers as
		 * name-to-value pairs. It is invoked on the request thread.
		 */
		public void onSuccess(String responseData, JSONObject headers);

		/**
		 * Receives either the HTTP status line or one of three fixed messages chosen by exception
		 * type.
		 */
		public void onFailure(String errorInfo);
	}
}
