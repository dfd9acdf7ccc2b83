/*
 * Sends one GET request through a newly built Apache HttpClient, with connect and read timeouts
 * taken from Constant. Only the https scheme on port 443 is registered, so that is the only scheme
 * this client can open.
 */
package com.melvitix.sh.http;

import android.content.Context;

import com.melvitix.sh.util.Constant;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 执行 GET 请求（与 POST 一样只走 https）
 */
public class HttpManager {

	public static HttpResponse execute(Context context, HttpGet httpGet) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Constant.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, Constant.SOCKET_TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Each call makes its own client and connection manager, so nothing is shared between
		// calls; the response entity is returned unread for the caller to consume.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params).execute(httpGet);
	}
}
