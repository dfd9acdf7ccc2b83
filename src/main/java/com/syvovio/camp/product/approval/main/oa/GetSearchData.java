/*
 * Runs one HTTP GET for a contact search in the background and turns the XML answer into Contact
 * objects. doInBackground fetches the URL given as the first execute argument and returns the body
 * text, a failure string on a non-200 status, or null on an I/O error. onPostExecute runs on the
 * UI thread, parses that result and reports through MyCallBack.loadComplete. The result list is
 * created in onPreExecute and handed to the callback, which receives -1 as the count whenever
 * fetching or parsing fails.
 */
package com.syvovio.camp.product.approval.main.oa;

import android.os.AsyncTask;

import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GetSearchData extends AsyncTask<Object, Object, Object>{
	private String totalCount;
	private MyCallBack myCallBack;
	private List<Contact> searchList;
	public GetSearchData(String totalCount, String array, String[] arrays, MyCallBack myCallBack) {
		this.totalCount = totalCount;
		this.myCallBack = myCallBack;
	}

	@Override
	protected void onPreExecute() {
		searchList = new ArrayList<Contact>();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be the full request URL; toString() is used so any object can be passed
		// to execute.
		HttpGet httpRequest = new HttpGet(params[0].toString());
		StringBuilder builder = new StringBuilder();
		// result starts as the builder itself, so on success onPostExecute receives the
		// StringBuilder, whose toString() yields the body.
		Object result = builder;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// 设置连接超时和 Socket 超时
			HttpParams httpParameters = httpClient.getParams();
			// Both limits are 5000 ms, so a stalled server ends in an IOException and a null
			// result rather than a task that never finishes.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpResponse.getEntity().getContent(), "UTF-8"));
				// Lines are appended without their line breaks, so the body reaches the parser as
				// one line of text.
				String s = br.readLine();
				while (s != null) {
					builder.append(s);
					s = br.readLine();
				}
				br.close();
			} else {
				result = "请求失败";
			}

		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		} finally {
			// The finally block shuts the connection manager down on every path, success or
			// failure, so each task releases its own client.
			httpClient.getConnectionManager().shutdown();
		}
		
		return result;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (result != null) {
			try {
				LogUtils.i("result.toString()===" + result.toString());
				SAXReader reader = new SAXReader();
				// 不加载外部实体
				reader.setEntityResolver(new EntityResolver() {

					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				// The expected shape is a root element holding a list element with a size
				// attribute and people children, each with notesname, name and departmentname
				// elements.
				Document document = reader.read(new StringReader(result.toString()));
				Element root = document.getRootElement();
				Element list = root.element("list");
				@SuppressWarnings("unchecked")
				List<Element> children = list.elements("people");
				Iterator<Element> it = children.iterator();
				// The total comes from the size attribute, not from how many people were parsed; a
				// missing attribute makes parseInt throw and the catch below reports -1.
				String total = list.attributeValue("size");
				while (it.hasNext()) {
					Element e = it.next();
					String notesname = e.elementText("notesname");
					String name = e.elementText("name");
					String departmentname = e.elementText("departmentname");
					Contact contact = new Contact(notesname, name, departmentname, false);
					searchList.add(contact);

				}
				myCallBack.loadComplete(Integer.parseInt(total), searchList);
			} catch (Exception e) {
				e.printStackTrace();
				// An answer that is no such document (e.g. "请求失败") ends the search as a failure.
				myCallBack.loadComplete(-1, searchList);
			}
		} else {
			myCallBack.loadComplete(-1, searchList);
		}
	}
	
	// 内部接口，定义回调方法
	public interface MyCallBack {
		/**
		 * Called once per task on the UI thread, with the server's total or -1 on failure, plus
		 * whatever contacts were parsed before that point.
		 */
		void loadComplete(int totalCount, List<Contact> searchList);
	}
}
