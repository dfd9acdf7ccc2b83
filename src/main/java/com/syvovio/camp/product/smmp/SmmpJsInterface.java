/*
 * Exposed to a WebView's JavaScript, its annotated methods let page scripts DES-encrypt and
 * decrypt strings, upload a file with form data, go back in history, show toasts, write logs and
 * query a card account over SOAP. Network work runs on background threads. Results reach the page
 * as a posted javascript: URL that calls uploadFileCallback or getCardCountBack with the result or
 * an error text. The context and WebView passed to the constructor serve the toasts and these
 * callbacks.
 */
package com.syvovio.camp.product.smmp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvovio.camp.common.utils.SysUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * js交互处理
 * */
public class SmmpJsInterface {
	
	private Context context;
	private WebView webView;

	/** 构造 */
	public SmmpJsInterface(Context c, WebView arg0) {
	    context = c;
	    webView = arg0;
	}
	
	/**
	 * 加密
	 * */
	@JavascriptInterface
	public String encrypt(String data) {
		String encData = "";
		
		// Errors are not thrown to the page; the script gets a fixed error message in place of
		// ciphertext, so callers can only tell the two apart by content.
		try {
			Log.i("smmp", "加密原始数据："+data);
			//DES加密
			encData = DESUtils.encrypt2(data, "YOUR_KEY");
			
			Log.i("smmp", "加密后数据："+encData);
		} catch (Exception e) {
			e.printStackTrace();
			encData = "数据加密发生异常！";
		}
		return encData;
	}
	
	/**
	 * 解密
	 * */
	@JavascriptInterface
	public String decrypt(String data) {
		String decData = "";
		
		// As in encrypt, a failure returns a fixed error text instead of plaintext.
		try {
			Log.i("smmp", "解密原始数据："+data);
			//DES解密
			decData = DESUtils.decrypt2(data, "YOUR_KEY");
			
			Log.i("smmp", "解密后数据："+decData);
		} catch (Exception e) {
			e.printStackTrace();
			decData = "数据解密发生异常！";
		}
		
		return decData;
	}

	/**
	 * 文件上传
	 * */
	@JavascriptInterface
	public void doPostUpload(final String url, final String userId, final String token,
			final String json, final String files) {

		// The blocking request runs on its own thread, so the JavaScript call returns at once; the
		// page learns the outcome only through uploadFileCallback.
		new Thread(new Runnable() {
			
	          @Override
	          public void run() {
	              DefaultHttpClient httpclient = new DefaultHttpClient() ;
	              try {
            			//文件参数请求体
            			MultipartEntity reqEntity = new MultipartEntity();
            			//设置普通参数、json数据
            			reqEntity.addPart("json", new StringBody(json, "text/plain", Charset.forName("UTF-8")));
            			//设置文件参数，去掉"file://"前缀
            			if(files != null && !files.equals(""))
            			{
            				File file = new File(""+files.substring(7));
            				Log.i("smmp", "上传files地址："+file.getAbsolutePath());
            				reqEntity.addPart("file", new FileBody(file));
            			}
            			else
            			{
            				Log.i("smmp", "上传files为空");
            			}
            			
	        			HttpPost httpPost = new HttpPost(url);
	        			httpPost.setEntity(reqEntity);
	        			//请求头信息
	        			httpPost.addHeader("userId", userId);
	        			httpPost.addHeader("token", token);
	        			
	                  HttpResponse response = httpclient.execute(httpPost) ;

	                  String result = "";
	                  // Only status 200 returns the response body; any other code is reported as
	                  // text through the same callback.
	                  if(response.getStatusLine().getStatusCode() == 200){
	                      result = EntityUtils.toString(response.getEntity()) ;
	                  } else {
	                      result = "上传失败,服务器错误代码:" + response.getStatusLine().getStatusCode() ;
	                  }
	                  Log.i("smmp", "上传结果："+result);
	                  
	                  final String s = result;
	                  // loadUrl must run on the UI thread, so the call is posted to the WebView.
	                  // JSONObject.quote turns the result into a quoted, escaped JavaScript string
	                  // literal.
	                  webView.post(new Runnable() {
	      				@Override
	      				public void run() {
	      					webView.loadUrl("javascript:uploadFileCallback("+JSONObject.quote(s)+");");
	      				}
	      			 });
	              } catch(Exception e) {
	                  e.printStackTrace();
	                  
	                  webView.post(new Runnable() {
	      				@Override
	      				public void run() {
	      					webView.loadUrl("javascript:uploadFileCallback('上传失败');");
	      				}
	      			 });
	              } finally {
	                  // Runs whether the request succeeded or threw, so the client's connections
	                  // are always released.
	                  httpclient.getConnectionManager().shutdown();
	              }
	          }
	    }).start();
	}
	
	/**
	 * 返回上一页面
	 * */
	@JavascriptInterface
	public void goBack() {
		// JavaScript interface calls arrive on a background thread, so history navigation is
		// posted to the WebView's thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.goBack();
			}
		});
	}
	
	/**
	 * Toast提示
	 * */
	@JavascriptInterface
	public void toast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Log
	 * */
	@JavascriptInterface
	public void log(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	/**
	 * 获取卡数
	 * */
	@JavascriptInterface
	public void getCardCount(String name, String certCode) {
		
		// String.valueOf turns null into the text null, and htmlEncode escapes markup characters
		// so that names and codes cannot change the XML structure built below.
		String safeName = TextUtils.htmlEncode(String.valueOf(name));
		String safeCertCode = TextUtils.htmlEncode(String.valueOf(certCode));
				
		StringBuffer sb = new StringBuffer();
		
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
		sb.append("<TPE_GetAccount xmlns=\"http://tempuri.org/\">");
		sb.append("<NodeNo>25</NodeNo>");
		sb.append("<Name>"+safeName+"</Name>");
		sb.append("<CertCode>"+safeCertCode+"</CertCode>");
		sb.append("<MAC>MAC_KEY$"+safeName+"$"+safeCertCode+"$YEK_CAM</MAC>");
		sb.append("</TPE_GetAccount>");
		sb.append("</soap12:Body>");
		sb.append("</soap12:Envelope>");
	
		
		String parms = sb.toString();
		Log.i("smmp", "上传参数："+parms);
		RequestParams params = new RequestParams();
		try {
			// If the charset is rejected, the body is never set, but the header below is still
			// added and the request is still sent.
			StringEntity entity = new StringEntity(parms, "UTF-8");
			entity.setContentType("application/soap+xml");
			params.setBodyEntity(entity);
		} catch (UnsupportedCharsetException e) {
			LogUtils.i(e.toString());
		}
		params.addHeader("Content-Type",  "application/soap+xml; charset=utf-8");
		
		final HttpUtils httpUtils = new HttpUtils();
		
		// HttpUtils.send does not wait for the reply; this thread only starts the request, and the
		// reply comes to the callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				httpUtils.send(HttpRequest.HttpMethod.POST, SysUtil.getUrl("iParkService"), params,new RequestCallBack<String>() {
				    @Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.i("smmp", "返回结果："+responseInfo.result);

						try {
							SAXReader reader = new SAXReader();
							//不解析外部实体
							reader.setEntityResolver(new EntityResolver() {
								@Override
								public InputSource resolveEntity(String publicId, String systemId) {
									return new InputSource(new StringReader(""));
								}
							});
							Document document = reader.read(new StringReader(responseInfo.result));
							Element root = document.getRootElement();
							// dom4j matches child elements by local name, so Body finds
							// soap12:Body. A missing element returns null, and the next call
							// throws into the catch below.
							Element ele = root.element("Body");
							ele = ele.element("TPE_GetAccountResponse");
							ele = ele.element("TPE_GetAccountResult");
							// The trimmed text of the result element is passed to the page as a
							// quoted string literal.
							final String responseData = ele.getTextTrim();
							
							webView.post(new Runnable() {
								@Override
								public void run() {
									webView.loadUrl("javascript:getCardCountBack("+JSONObject.quote(responseData)+");");
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							webView.post(new Runnable() {
								@Override
								public void run() {
									webView.loadUrl("javascript:getCardCountBack('获取出错');");
								}
							});
						}
					}
				    
				    @Override
					public void onFailure(HttpException error, String msg) {
				    	// A transport failure gives the page the same error text as a parse
				    	// failure, so the script cannot tell them apart.
				    	webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl("javascript:getCardCountBack('获取出错');");
							}
						});
					}
				});
			}
		}).start();
		
	}
}
