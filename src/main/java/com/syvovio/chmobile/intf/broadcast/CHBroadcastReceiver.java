/*
 * Receives broadcasts and passes on only intents whose action equals the one given at
 * construction, dropping the rest.
 */
package com.syvovio.chmobile.intf.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CHBroadcastReceiver extends BroadcastReceiver {
	
	CHBroadcastCallbackInterface callbackInterface;
	String myAction = "";
	
	public CHBroadcastReceiver(CHBroadcastCallbackInterface callbackInterface,String action){
		myAction = action;
		this.callbackInterface = callbackInterface;
	}
	
	/**
	 * Gets the matched intent unchanged.
	 */
	public interface CHBroadcastCallbackInterface {
		public void callbac(Intent intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both actions must be non-null and equal, and a null callback turns a match into a no-op.
		String action = intent.getAction();
		//判断action是否相同
		if (action!=null&&myAction!=null&&action.equals(myAction)) {
			if (callbackInterface!=null) {
				callbackInterface.callbac(intent);
			}
		}
	}

}
