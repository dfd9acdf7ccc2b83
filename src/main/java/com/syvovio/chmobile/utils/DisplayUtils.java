/*
 * Shows a custom ChMangerToast, passing the message, position string and delay straight through.
 */
package com.syvovio.chmobile.utils;

import android.content.Context;

import com.syvovio.chmobile.view.ChMangerToast;

public class DisplayUtils {

	// 自定义toast显示
	public static void CHToast(Context context, String msg, String pos, int delay){
		 ChMangerToast.makeText(context, msg, delay, pos).show();
	}
	
}
