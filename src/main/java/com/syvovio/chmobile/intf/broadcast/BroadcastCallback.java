/*
 * Turns a received broadcast intent into a JSON object holding "action" and "msg" and hands it to
 * the page's boradcastCallback function through a javascript: URL.
 */
package com.syvovio.chmobile.intf.broadcast;

import android.content.Intent;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastCallback implements CHBroadcastReceiver.CHBroadcastCallbackInterface{

	private CHWebView nativeWebView;

	public BroadcastCallback(CHWebView nativeWebView) {
		this.nativeWebView = nativeWebView;
	}
	
	@Override
	public void callbac(final Intent intent) {
		// The work is posted to the UI thread through TaskExecutor, where WebView calls are made.
		TaskExecutor.runTaskOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					String msg = intent.getStringExtra("msg");
					obj.put("action", intent.getAction());
					// A missing extra becomes an empty string, so the page always gets a msg key.
					if (msg == null) {
						msg = "";
					}
					obj.put("msg", msg);
					System.out.println("接到广播：action="
							+ intent.getAction());
					System.out.println("接到广播：msg=" + msg);
					if(nativeWebView!=null){
						nativeWebView.loadUrl("javascript:boradcastCallback("+ obj.toString() + ");");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
