/*
 * Bridges native HTTP work to a web view's JavaScript. Each request goes through HttpClientUtil
 * with a callback. The callback builds a JSON object holding isSuccess, successKey, failKey and
 * either result or msg, then posts a Runnable to the view that passes the object to the page's
 * commonCallback. isNetWorkAvailable checks reachability with a fixed GET, while networkRequest
 * forwards the caller's method, headers, body, charset and timeout. The keys go back unchanged so
 * the page can pick its own handler. A Handler bound to the main looper, built per instance, can
 * deliver a prebuilt JSON string to the same callback.
 */
package com.syvovio.chmobile.intf.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.HttpClientUtil;
import com.syvovio.chmobile.utils.HttpVolleryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChNativeNet implements IChNativeNet

{
	/**
	 * Supplies the context for network state; its post and loadUrl carry every result back to the
	 * page.
	 */
	private CHWebView nativeWebView;
	/**
	 * Built in the constructor on the context's main looper, so messages it receives are handled
	 * on the UI thread.
	 */
	private CHHandler chHandler=null;
	public ChNativeNet(CHWebView cView)
	{
		nativeWebView=cView;
		chHandler=new CHHandler(nativeWebView,cView.getContext()
				.getMainLooper());
	}
	  
	
	

	@Override
	public String getNetWorkType()
	{
		
		// Returns whatever HttpVolleryUtils derives from the view's context; nothing is cached
		// here.
		return HttpVolleryUtils.getNetWorkType(nativeWebView.getContext());
	}

	/**
	 * successKey:成功的回调函数标识 failKey:失败的回调函数标识
	 * 
	 * 
	 * 当前网络是否可用
	 * isSuccess:true,// 是否成功
	 *　successKey: 'success',//成功时候执行的函数标识
	 *　failKey: 'error',//失败执行的函数标识
	 *　result: { 
	     'msg':'网络可用',
	     'available':true
		　}
	 * 
	 * */
	@Override
	public void isNetWorkAvailable(String successKey, String failKey)
	{
		// Copied into finals so the anonymous callbacks can capture them.
		final String  sucKey=successKey;
		final String  falKey=failKey;
		// Availability depends only on whether a GET to this fixed address succeeds; the response
		// body is ignored.
		final String url ="http://www.weather.com.cn/adat/cityinfo/101010100.html";
		 try
		 {	HttpClientUtil httpUtils = new HttpClientUtil(20000);
		 	// Declared final outside the callback so whichever branch runs can fill it and capture
		 	// it in its Runnable.
		 	final JSONObject result = new JSONObject();
		
		 httpUtils.doGet(url, "", " text/html","utf-8", new HttpClientUtil.HttpClientCallBack()
		 {
		
		 @Override
		 public void onSuccess(String response,JSONObject header)
		 {
			 try
			 {
				JSONObject rObj = new JSONObject();
				rObj.put("msg", "网络可用");
				rObj.put("available", true);
				result.put("isSuccess", true);
				result.put("successKey", sucKey);
				result.put("failKey", falKey);
				result.put("result", rObj);
				
				// The HTTP callback may run off the UI thread, and WebView calls must run on it,
				// so the script is posted to the view.
				nativeWebView.post(new Runnable()
				{
					
					public void run() {
						
						// The JSON is spliced in as a literal object argument, e.g.
						// commonCallback({"isSuccess":true,"successKey":"success",...});
						nativeWebView.loadUrl("javascript:commonCallback("+result.toString()+");");
					}	
				});
			 }
			 catch(JSONException e)
			 {
				 e.printStackTrace();
			 }
		 }
		
		 @Override
		 public void onFailure(String response)
		 {
			 try
			 {
				JSONObject rObj = new JSONObject();
				rObj.put("msg", "网络不可用");
				rObj.put("available", false);
				// Here the failure reply is sent whatever the keys are, and it keeps the success
				// shape with available set to false.
				result.put("isSuccess", false);
				result.put("successKey", sucKey);
				result.put("failKey", falKey);
				result.put("result", rObj);
				
				nativeWebView.post(new Runnable()
				{
					
					public void run() {
						
						nativeWebView.loadUrl("javascript:commonCallback("+result.toString()+");");
					}	
				});
			 }
			 catch(JSONException e)
			 {
				 e.printStackTrace();
			 }
		 }
		
		 });
		 }
		 catch(Exception e)
		 {
		 // An exception while building or starting the request is only printed, and the page then
		 // gets no callback.
		 e.printStackTrace();
		 }


		

	}

	@Override
	public void networkRequest(int timeout, String method,
			String data, String dataCharset, String header, String contentType,
			String url,final String successKey,final String failKey)
	{
		HttpClientUtil httpUtils = new HttpClientUtil(timeout);
	
		// Upper-casing makes the match case-insensitive, so "post" and "Post" both take this
		// branch.
		if(method.toUpperCase().equals("POST"))
		{
			httpUtils.doPost(url,header,contentType,data, dataCharset,new HttpClientUtil.HttpClientCallBack()
			{
				
				@Override
				public void onSuccess(String response,JSONObject header)
				{
					// Only an exactly empty successKey suppresses the reply; a null key still
					// sends one.
					if (!"".equals(successKey)) {

						JSONObject result = new JSONObject();
						try {

							result.put("isSuccess", true);
							result.put("successKey", successKey);
							result.put("failKey", failKey);
							// A body that parses as a JSON object is embedded as an object, and
							// anything else as a string: {"a":1} becomes result:{"a":1}, while ok
							// becomes result:"ok".
							if(isJsonStr(response))
							{
								result.put("result", new JSONObject(response));
							}
							else
							{
								result.put("result", response);
							}
							// Response headers are added only when the client passes them.
							if(null!=header)
							{
								result.put("header", header);
							}

							nativeWebView.post(new Runnable() {
								
								@Override
								public void run() {
									nativeWebView.loadUrl("javascript:commonCallback("
											+ result + ")");
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
				}
				
				@Override
				public void onFailure(String response)
				{
				
				// Failure replies carry msg instead of result, falling back to a fixed text when
				// the client gives no response string.
				if(!"".equals(failKey))
				{
					JSONObject result=new JSONObject();
					try
					{
						result.put("isSuccess", false);
						result.put("failKey", failKey);
						result.put("successKey", successKey);
						if (response != null) {
							result.put("msg", response);
						} else {
							result.put("msg","网络请求异常");
						}
						nativeWebView.post(new Runnable() {
							
							@Override
							public void run() {
								nativeWebView.loadUrl("javascript:commonCallback("
										+ result + ")");
							}
						});
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				}
			});
		}
		
		else 
		if(method.toUpperCase().equals("GET"))
			
		{

			// The GET path passes no body; data is not used, but dataCharset is still passed
			// through.
			httpUtils.doGet(url, header, contentType,dataCharset, new HttpClientUtil.HttpClientCallBack()
			{

				@Override
				public void onSuccess(String response,JSONObject header)
				{
					if (!"".equals(successKey)) {

						JSONObject result = new JSONObject();
						try {

							result.put("isSuccess", true);
							result.put("successKey", successKey);
							result.put("failKey", failKey);
							if(isJsonStr(response))
							{
								result.put("result", new JSONObject(response));
							}
							else
							{
								result.put("result", response);
							}
							
							if(null!=header)
							{
								result.put("header", header);
							}

							nativeWebView.post(new Runnable() {
								
								@Override
								public void run() {
									nativeWebView.loadUrl("javascript:commonCallback("
											+ result + ")");
								}
							});

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				}

				@Override
				public void onFailure(String response)
				{

				if(!"".equals(failKey))
				{
					JSONObject result=new JSONObject();
					try
					{
						result.put("isSuccess", false);
						result.put("failKey", failKey);
						result.put("successKey", successKey);
						if (response != null) {
							result.put("msg", response);
						} else {
							result.put("msg","网络请求异常");
						}
						nativeWebView.post(new Runnable() {
							
							@Override
							public void run() {
								nativeWebView.loadUrl("javascript:commonCallback("
										+ result + ")");
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				}
			});
		}
		else if(!"".equals(failKey))
		{
			final JSONObject result=new JSONObject();
			try
			{
				result.put("isSuccess", false);
				result.put("failKey", failKey);
				result.put("successKey", successKey);
				result.put("msg","不支持的请求方法");
				nativeWebView.post(new Runnable() {
					
					@Override
					public void run() {
						nativeWebView.loadUrl("javascript:commonCallback("
								+ result + ")");
					}
				});
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	  /**
	   * Tests whether s parses as a JSON object by trying to build one. Any JSONException,
	   * including one from a JSON array, yields false.
	   */
	  private boolean isJsonStr(String s) {
			boolean ret = false;
			try {
				new JSONObject(s);
				ret = true;
			} catch (JSONException e) {
				// 不是JSON对象字符串
			}
			return ret;
		}
	
  
	/*************************************
	 * *******************************************************************************************
	 * *******************************************************************************************
	 * ******** 线程CHHandler避免在非主线程中操作UI修改 *********************************
	 * **************
	 * *******************************************************************************************
	 * *******************************************************************************************
	 * *******************************************************************************************
	 * *************************************/
	public static class CHHandler extends Handler
	{
		CHWebView webview=null;
		CHHandler(CHWebView _wview,Looper mainLooper)
		{
			super(mainLooper);
			webview=_wview;
		}

		

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// With no web view set, the message is dropped without effect.
			if (null != webview)
			{
				final String msgobj=(String)msg.obj;
				webview.post(new Runnable()
				{
					
					@Override
					public void run()
					{
						String url="javascript:commonCallback(" + msgobj + ");";
						System.out.println("url="+url);
						webview.loadUrl(url);
						
					}
				});
		
			}
		}
	}
	

}
