package com.melvitix.sh.http;

import android.content.Context;

import com.melvitix.sh.util.Constant;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 执行 GET 请求
 */
public class HttpManager {

	public static HttpResponse execute(Context context, HttpGet httpGet) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Constant.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Constant.SOCKET_TIMEOUT);
		return new DefaultHttpClient(params).execute(httpGet);
	}
}
