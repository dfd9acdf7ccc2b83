/*
 * Launches other apps for media work: a viewer for a file or URI, and the gallery picker or camera
 * for photos. Photo results come back to the calling activity's onActivityResult under fixed
 * request codes.
 */
package com.syvovio.chmobile.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUtils {

	public static void mediaPlaye(Context context, String path, String type,
			JSONObject result) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(path);
			if (type.equalsIgnoreCase("image"))
				intent.setDataAndType(uri, "image/*");
			else if (type.equalsIgnoreCase("audio"))
				intent.setDataAndType(uri, "audio/mp3");
			else
				intent.setDataAndType(uri, "video/mp4");
			context.startActivity(intent);
			result.put("isSuccess", true);
		} catch (Exception e) {
			try {
				result.put("isSuccess", false);
				result.put("msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Reset to Uri.EMPTY on each photograph call. For camera capture it is set to the inserted
	 * MediaStore row that the camera writes into, so the result handler can read the picture
	 * there.
	 */
	public static Uri photoUri;
	public static String fileName;

	public static void photograph(Context context, boolean isClipping,
			boolean photograph) {
		String SD_PATH = context.getFilesDir().getAbsolutePath() + "/"
				+ "MediaUtils";
		photoUri = Uri.EMPTY;
		try {
			// context must be an Activity; otherwise the cast fails, the exception is printed, and
			// nothing starts.
			if (!photograph) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				// 如果限制上传到服务器的图片类型时可以直接写如：image/jpeg
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Request codes are 1 for a plain pick, 2 for a pick to clip, 4 for camera and 5
				// for camera to clip. The result handler tells the cases apart by these numbers.
				if (!isClipping)
					// 打开相册后返回的图片为原始图片
					((Activity) context).startActivityForResult(intent, 1);
				else
					// 需要裁剪的图片
					((Activity) context).startActivityForResult(intent, 2);
			} else {
				ContentValues values = new ContentValues();
				photoUri = context.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				if (!isClipping)
					((Activity) context).startActivityForResult(intent, 4);
				else
					((Activity) context).startActivityForResult(intent, 5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
