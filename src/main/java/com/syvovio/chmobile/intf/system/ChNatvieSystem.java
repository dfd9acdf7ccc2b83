/*
 * Exposes device actions to the web view's page by handing each one to a helper: calls go to
 * DeviceUtils, vibration to the CHVibrator singleton, and sharing and notifications to AppUtils.
 * Every action uses the web view's context except share, which takes the caller's activity.
 */
package com.syvovio.chmobile.intf.system;

import android.app.Activity;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.utils.AppUtils;
import com.syvovio.chmobile.utils.DeviceUtils;

public class ChNatvieSystem implements IChNativeSystem {
	
	private CHWebView nativeWebView;
	public ChNatvieSystem(CHWebView cView){
		nativeWebView=cView;
	}
	
	public void makePhoneCall(String phoneNumber)
	{
		DeviceUtils.openPhoneCall(nativeWebView.getContext(), phoneNumber);
	}
	
	public void sendShortMsg(String num,String msg,String successKey,String failedKey)
	{
		
	}
	
	public void vibrator(int timelength)
	{
		// The boolean from doVibrator is not passed back.
		CHVibrator.getInstance().doVibrator(this.nativeWebView.getContext(), timelength);
	}
	
	public boolean share(Activity baseActivity,String shareType,String uri,String notice)
	{
		return AppUtils.systemShare(baseActivity, shareType, uri,notice);
	}
	
	public void notify(String digest,String title,String content)
	{
		AppUtils.systemNotify(this.nativeWebView.getContext(), digest, title, content);
	}
}
