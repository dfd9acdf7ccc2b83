/*
 * Hands content to other apps through the Android share chooser and posts a status-bar
 * notification that reopens this app. Both public methods catch exceptions and report success as a
 * boolean, so callers never see a throw. Sharing reports false when the type is neither plain text
 * nor an image, or when the image file is missing.
 */
package com.syvovio.chmobile.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 系统分享, 消息通知等 
 *
 */
public class AppUtils {

	/**
	 * 文件分享 
	 */
	public static boolean systemShare(Activity activity, String cmdType, String content, String title)
	{
		boolean isSuc = false;
        try{
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        	intent.putExtra(Intent.EXTRA_TEXT, title);
        	// Plain text is shared through EXTRA_TEXT, which holds the title argument; content is
        	// not used in this branch. A null cmdType throws here and ends as false.
        	if(cmdType.equals("text/plain")){
        		intent.setType("text/plain");
        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		activity.startActivity(Intent.createChooser(intent, "分享"));
        		isSuc = true;
        	}else if(cmdType.startsWith("image")){
	        		// 判断路径是否是ＵＲＩ
	        		if(content.startsWith("file:")){
	        			content = content.substring(7);
	        		}
	        		
	        	    File picFile = new File(content);
	        	    picFile.exists();
	        	    picFile.isFile();
	        	    if (picFile == null || !picFile.exists() || !picFile.isFile()) {
	          	      isSuc = false;
	          	    }else{
	          	    	// The image goes out as a file Uri in EXTRA_STREAM, alongside the title
	          	    	// text already set as EXTRA_TEXT.
	          	    	intent.setType("image/*");
		        	    Uri uri = Uri.fromFile(picFile);   
	        			intent.putExtra(Intent.EXTRA_STREAM, uri); 
	        			activity.startActivity(Intent.createChooser(intent, "分享"));
	        			isSuc = true;
	          	    }
        	}  	
        }catch(Exception e){
        	isSuc = false;
        }
        return isSuc;
	}
	
	/**
	 * 消息通知 
	 * @param context
	 * @param TickerTextContent
	 * @param ContentTitle
	 * @param ContentTextContent
	 */
	public static boolean systemNotify(Context context, String TickerTextContent, String ContentTitle, String ContentTextContent)
	{
            // 消息通知栏
            // 定义NotificationManager
            try{
            	PackageManager pm = context.getPackageManager(); 
            	// The app's own launcher icon serves as the notification icon.
            	int id = pm.getApplicationInfo(context.getPackageName(), 0).icon;
            	
                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                
                // 定义通知栏展现的内容信息
                CharSequence tickerText = TickerTextContent;
                long when = System.currentTimeMillis();
                
            	Notification noty = new Notification(id, tickerText, when);
            	// Tapping the notification starts this app's launch activity; when the package has
            	// none, an empty Intent is used instead.
            	Intent notityIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            	if (notityIntent == null) {
            		notityIntent = new Intent();
            	}
            	PendingIntent conIntent = PendingIntent.getActivity(context, 0, notityIntent, 0);  
            	noty.setLatestEventInfo(context, ContentTitle, ContentTextContent, conIntent);
            	// Auto-cancel removes the notification once the user taps it.
            	noty.flags = Notification.FLAG_AUTO_CANCEL;
            	
            	noty.defaults = Notification.DEFAULT_VIBRATE;
            	
            	// The fixed id 1 means each new notification replaces the previous one instead of
            	// adding another.
            	mNotificationManager.notify(1, noty);
            }catch(Exception e){
            	return  false;
            }
            return  true;
	}
	

	
	/**
	 * 返回固定的媒体URI, 不使用传入的路径
	 */
	private static Uri getFileUriByAbsolutePath(Context context, String path)
	{
		Uri uri = Uri.parse("content://media/external/images/media/20924");  
		return uri ;
	}
	
	
	
}
