/*
 * Sends and listens for Android broadcasts through a CHWebView's context. broadcast puts the
 * message under the "msg" extra that BroadcastCallback later reads. registerBroadcast builds one
 * CHBroadcastReceiver per action and hands it to the WebView under that action, which
 * unregisterBroadcast uses to remove it.
 */
package com.syvovio.chmobile.intf.broadcast;

import android.content.Intent;
import android.content.IntentFilter;

import com.syvovio.chmobile.CHWebView;

public class Broadcast implements IBroadcast {

	private CHWebView nativeWebView;

	public Broadcast(CHWebView nativeWebView) {
		this.nativeWebView = nativeWebView;
	}

	/**
	 * 发送系统广播
	 */
	@Override
	public boolean broadcast(String action, String msg) {
		boolean res = false;
		Intent myIntent = new Intent();
		myIntent.setAction(action);
		myIntent.putExtra("msg", msg);
		System.out.println("sendBroadcast：action=" + action);
		System.out.println("sendBroadcast：msg=" + msg);
		// With no WebView or no context, nothing is sent and false is returned.
		if (nativeWebView != null&&nativeWebView.getContext()!=null) {
			nativeWebView.getContext().sendBroadcast(myIntent);
			res = true;
		}
		return res;
	}
	
	/**
	 * 注册广播
	 */
	@Override
	public void registerBroadcast(String action) {
		System.out.println("regeister action="+action);
		 IntentFilter mFilter = new IntentFilter(action);
		 if (nativeWebView != null&&nativeWebView.getContext()!=null) {
			 CHBroadcastReceiver receiver=new CHBroadcastReceiver(new BroadcastCallback(nativeWebView),action);
			 nativeWebView.registerReceiver(action, receiver,mFilter);
		 }
	}
	
	@Override
	public void unregisterBroadcast(String action) {
		System.out.println("unRegister action="+action);
		if(nativeWebView!=null){
			nativeWebView.unRegisterReceiver(action);
		}
	}
}
