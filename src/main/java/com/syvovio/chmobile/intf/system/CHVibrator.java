/*
 * A process-wide singleton that vibrates the device, looking up the vibrator system service once
 * and reusing it on later calls.
 */
package com.syvovio.chmobile.intf.system;

import android.content.Context;
import android.os.Vibrator;

public class CHVibrator {

	private static final CHVibrator instance = new CHVibrator();
	private CHVibrator(){}
	public static CHVibrator getInstance(){
		return instance;
	}
	private Vibrator myVibrator = null;
	
	/**
	 * Returns false when no context has yet yielded the service.
	 */
	public boolean doVibrator(Context context, int timeLength){
		if(myVibrator == null){
			if(context != null){
				myVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			}
		}
		if(myVibrator != null){
			myVibrator.vibrate(timeLength);
			return true;
		}else{
			return false;
		}
	}
}
