/*
 * Phone features for callers: placing or dialing calls, sending SMS through a confirmation dialog
 * or directly, saving a screenshot of the activity window, and reading contacts. Results come back
 * as JSON in three ways: returned, written into a caller's object, or, for the dialog SMS path,
 * pushed to page script through commonCallback on the main looper. The contact readers walk the
 * Contacts provider and run one phone, email and address query per contact. They close cursors
 * inline and again in finally for the exception path.
 */
package com.syvovio.chmobile.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.syvovio.chmobile.CHWebView;
import com.syvovio.chmobile.view.ChSmsDialogView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备相关操作: 通话, 短信, 屏幕截图, 联系人
 */

public class DeviceUtils {
	
	/**
	 * 直接拨打电话
	 */
	public static void makePhoneCallDirec(Context context, String url) {
		// ACTION_CALL places the call without a confirmation step and needs the CALL_PHONE
		// permission; url is appended as the number after "tel:".
		Intent callPhone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + url));
		context.startActivity(callPhone);
	}
	
	/**
	 * 带拨号盘拨打电话 
	 */
	public static void openPhoneCall(Context context, String url) {
		// ACTION_DIAL only opens the dialer with the number filled in, so the user must press
		// call.
		Intent callPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
		context.startActivity(callPhone);
	}
	

	/**
	 * 发送短信
	 */
	public static void sendMsg(final Activity activity, final CHWebView webView, String phoneNum, String content, final String successKey, final String failKey) { 
		// This object is shared with the dialog callback, which adds result and isSuccess when it
		// fires; isSuccess is true only when the callback parameter equals "success".
		final JSONObject result  = new JSONObject();
	    try {
	    	result.put("successKey", successKey);
			result.put("failKey", failKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
		ChSmsDialogView mSmsView = new ChSmsDialogView(webView.getContext(), phoneNum, content, new ChSmsDialogView.SmsEventCallBack() {
			@Override
			public void onEventCallBack(String param) {
				try {
					result.put("result", param);
					if (param.equals("success")) {
						result.put("isSuccess", true);
					}else {
						result.put("isSuccess", false);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				// Posting to the main looper keeps loadUrl on the UI thread, whichever thread
				// delivered the callback.
				Handler handler = new Handler(webView.getContext().getMainLooper());
			    handler.post(new Runnable() {
			        @Override
			        public void run() {
			        	webView.loadUrl("javascript:commonCallback(" + result.toString() + ");");
			        }
			    });
			}
		});
		mSmsView.show();
	}

	
	/**
	 * 直接发送短信
	 */
	public static void sendMsgDirectly(Context context, String toPhone, String message) { 
		try {
			// 直接发送
			SmsManager smsManager = SmsManager.getDefault();
			// Sends a single part with no sent or delivery intents, so the caller learns no
			// outcome; failures are only printed.
			smsManager.sendTextMessage(toPhone, null, message, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 屏幕截图 
	 */
	public static JSONObject setScreenImage(Activity activity)
	{
		JSONObject json = new JSONObject();
		try{
			WindowManager w = activity.getWindowManager();
			Display d = w.getDefaultDisplay();
			int width = d.getWidth();
			int height = d.getHeight();
			
			Bitmap bmScreenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
            View decorview= activity.getWindow().getDecorView();
            // Enabling the drawing cache on the decor view lets getDrawingCache return a bitmap of
            // the whole window's contents.
            decorview.setDrawingCacheEnabled(true);
            Bitmap imgBitmap = decorview.getDrawingCache();
            
            String filePath = FileUtils.savePicture(imgBitmap,FileUtils.LOCAL_FILE_PATH+getPhotoFileName());
			
            JSONObject obj = new JSONObject();
			obj.put("pictureName", "file://"+filePath);
			
			json.put("result", obj);
			json.put("isSuccess", true);
			// Releases the cached bitmap once it has been saved.
			decorview.destroyDrawingCache();
		}catch(Exception ex){
			try {
				json.put("isSuccess", false);
				json.put("msg", ex.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
	
	
	
	/**
	 * 生成以当前时间命名的图片文件名
	 */
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Names look like IMG_ followed by yyyyMMdd_HHmmss and .jpg, so two captures in the same
		// second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * 根据姓名获取联系人信息 
	 * 
	 * 结果中包含姓名、电话、邮箱和地址
	 *
	 */
	public static void getConnecterInfo(Context context, String name, JSONObject result)
	{
		// One object and one phone array are reused for every contact whose display name matches,
		// so duplicate names merge their numbers into a single array.
		JSONObject connectmapList = new JSONObject();	    //每一个联系人通讯信息存放
		JSONArray phoneArray = new JSONArray(); // 存放电话
		//名称
		try {
			connectmapList.put("name", name);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		Cursor cursor = null, phones = null, emails = null, address = null;
		try {
		    /** 内容解析者 */
		    ContentResolver ContentResolver = context.getContentResolver();
			/** URI : 统一资源标示符 */
			Uri Contacts = ContactsContract.Contacts.CONTENT_URI;
			/** 联系人提供者的 URI路径 */
			cursor = ContentResolver.query(Contacts, null, null, null, null);
			
			while (cursor.moveToNext()) {
				String ID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String connecter = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				// The match is exact and case-sensitive against the display name. A null name
				// throws and ends in the catch with isSuccess false.
				if(name.equals(connecter)) {
					String HasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// Only the string "1" counts as having a phone; any other value skips the
					// phone query.
					if (HasPhone.equalsIgnoreCase("1")) {
						HasPhone = "true";
					} else {
						HasPhone = "false";
					}
					if (Boolean.parseBoolean(HasPhone)) {

						// 获取电话信息
						phones = ContentResolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + ID, null, null);
						while (phones.moveToNext()) {
							String phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
							if (!TextUtils.isEmpty(phone)) {
								// Double quotes are stripped from each number before it is added.
								phone = phone.replaceAll("\"", "");
								phoneArray.put(phone);
							}
						}
						connectmapList.put("phoneNum", phoneArray);
						phones.close();
					}
					
					// 获取email
					emails = ContentResolver.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + ID, null, null);
					while (emails.moveToNext()) {
						String email = emails.getString(emails.getColumnIndex(Email.DATA));
						if (!TextUtils.isEmpty(email)) {
							// Each non-empty email overwrites the previous one, so mail holds only
							// the last.
							connectmapList.put("mail", email);
						}
					}
					emails.close();
					
					// 获取地址信息
					address = ContentResolver.query(StructuredPostal.CONTENT_URI, null, StructuredPostal.CONTACT_ID + " = " + ID, null, null);

					// Only the first postal address row is used.
					if (address.moveToFirst()) {
						String street = address.getString(address.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
						connectmapList.put("address",street);
					}
					result.put("result", connectmapList);
					result.put("isSuccess", true);
					address.close();
		
				}
			}
			cursor.close();
			// When no contact matched, isSuccess is never set and msg reports that the name is not
			// stored on the phone.
			if(!(result.has("isSuccess") && result.getBoolean("isSuccess"))){
				result.put("msg", "手机没有存储 "+name + " 联系人");
			}
		} catch (Exception ext) {
			ext.printStackTrace();
			try {
				// A failure anywhere replaces the outcome with the exception message and isSuccess
				// false.
				result.put("msg", ext.getMessage());
				result.put("isSuccess", false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Closes whatever cursors are still open when an exception skipped the inline close
			// calls.
			closeCursor(address);
			closeCursor(emails);
			closeCursor(phones);
			closeCursor(cursor);
			
		}
	}
	
	/**
	 * 获取所有联系人 
	 *
	 */
	public static JSONArray getConnecterListInfos(Context context)
	{
		JSONArray connectArrayList = new JSONArray(); // 存放条目
		Cursor contacts = null, phones = null, emails = null, address = null;
		try	{                              // 防止读取联系人信息失败, 抛出错误
		    /** 内容解析者 */
		    ContentResolver  ContentResolver = context.getContentResolver();
			/** URI : 统一资源标示符 */
			Uri Contacts = ContactsContract.Contacts.CONTENT_URI;             // 联系人提供者的 URI路径
			contacts = ContentResolver.query(Contacts, null, null, null, null);
			
			while (contacts.moveToNext()) {
				// Each contact gets a fresh object. name is always set, phoneNum only when the
				// contact has a phone, and mail and address only when found.
				JSONObject connectmapList = new JSONObject();       // 存放条目邮箱及电话
				JSONArray phoneArray = new JSONArray(); // 存放电话
				
				String ID = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
				String connecter = contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				connectmapList.put("name", connecter); // 名称
				
				String HasPhone = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

				if (HasPhone.equalsIgnoreCase("1")) {
					HasPhone = "true";
				} else {
					HasPhone = "false";
				}
				if (Boolean.parseBoolean(HasPhone)) {

					// 获取电话信息
					phones = ContentResolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + ID, null, null);
					while (phones.moveToNext()) {
						String phone = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						if (!TextUtils.isEmpty(phone)) {
							// Unlike the single-name lookup, numbers are kept as stored, quotes
							// included.
							phoneArray.put(phone);
						}
					}
					connectmapList.put("phoneNum", phoneArray);
					phones.close();
				}
				// 获取email
				emails = ContentResolver.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + ID, null, null);
				while (emails.moveToNext()) {
					String email = emails.getString(emails.getColumnIndex(Email.DATA));
					if (!TextUtils.isEmpty(email)) {
						connectmapList.put("mail", email);
					}
				}
				emails.close();
				
				// 获取地址信息
				address = ContentResolver.query(StructuredPostal.CONTENT_URI, null, StructuredPostal.CONTACT_ID + " = " + ID, null, null);
				// Only the first postal address row is used, as in getConnecterInfo.
				if (address.moveToFirst()) {
					String street = address.getString(address.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
					connectmapList.put("address",street);
				}
				address.close();
				connectArrayList.put(connectmapList);
			}
			contacts.close();
		}catch(Exception ex){
			// Any failure discards the partial entries and returns null rather than an empty
			// array.
			connectArrayList =null;
		} finally {
			closeCursor(address);
			closeCursor(emails);
			closeCursor(phones);
			closeCursor(contacts);
		}
		return connectArrayList;
	}
	
	/**
	 * Accepts null so the finally blocks can pass cursors that were never opened.
	 */
	private static void closeCursor(Cursor c) {
		if (c != null) {
			c.close();
		}
	}
	
}
