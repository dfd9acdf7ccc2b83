/*
 * Contract for the device actions the web bridge offers: phone call, short message, vibration and
 * notification.
 */
package com.syvovio.chmobile.intf.system;

public interface IChNativeSystem
{
	public void makePhoneCall(String phoneNumber);
	
	public void sendShortMsg(String num,String msg,String successKey,String failedKey);
	
	public void vibrator(int timelength);
	
	public void notify(String digest,String title,String content);
	
}
