/*
 * Two blocking HTTP helpers. RequestServer posts a map as a UTF-8 form and returns the response
 * body as text on status 200. RequestServerUrl sends a GET and collects the body as bytes. When
 * the status is not 200, both return an empty result, and each one releases its client or
 * connection in a finally block.
 */
package com.melvitix.sh.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	ByteArrayOutputStream opt;

	public static String RequestServer(String URL, Map map)
			throws ClientProtocolException, IOException {

		HttpPost httpRequest = new HttpPost(URL);
		HttpResponse httpResponse = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// If the map is null or empty, no request is sent and the method returns "".
		if (map != null && map.size() > 0) {
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				// Null values are replaced with "" in the caller's own map, so the toString calls
				// that follow have a value to work on.
				if(null==map.get(key)){
					map.put(key, "");
				}
				params.add(new BasicNameValuePair(key, map.get(key).toString()));
				Utils.printlnMessage("=====key:" + key
						+ "value:" + map.get(key).toString());
			}

			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				httpResponse = httpclient.execute(httpRequest);
				
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (httpResponse.getStatusLine().getStatusCode() == 200) {

				String result = EntityUtils.toString(httpResponse.getEntity());
				Utils.printlnMessage("-------请求成功----------result:" + result);
				return result;
			} else {
				Utils.printlnMessage("==result===请求失败====");
			}
			} finally {
				// This runs on every path after the client is created, including the early return
				// of the result.
				httpclient.getConnectionManager().shutdown();
			}
		}

		return "";
	}

	public static byte[] RequestServerUrl(String urlString)
			throws ClientProtocolException, IOException {
		ByteArrayOutputStream opt;
		opt = new ByteArrayOutputStream();
		URL url;
		url = new URL(urlString);

		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		// Only the connect phase has a limit, 5000 ms here; the read has no timeout set.
		urlConnection.setConnectTimeout(5000);
		urlConnection.setDoOutput(false);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod("GET");
		urlConnection.connect();

		try {
		if (urlConnection.getResponseCode() == 200) {
			InputStream in = urlConnection.getInputStream();
			// The body is copied in chunks of up to 8192 bytes, and only the ch bytes actually
			// read are written. For example, a 10000-byte body might arrive as 8192 bytes and then
			// 1808.
			byte[] b = new byte[8192];
			int ch;
			try {
				while ((ch = in.read(b)) != -1) {
					opt.write(b, 0, ch);
				}
			} finally {
				in.close();
			}
			opt.close();
		}
		} finally {
			urlConnection.disconnect();
		}
		
		// If the status was not 200, nothing was written and this is an empty array.
		return opt.toByteArray();
	}
	
	

}
