/*
 * Scales and center-crops a local image to a target size, saves it as a JPEG beside the source,
 * and reports the outcome to page script in a CHWebView. compressPicture runs the steps in order:
 * decode the file, resize through BitmapUtils, write to a derived cache path, then build a JSON
 * result. Each failing step leaves its own message in result. The script callback is posted to the
 * web view's main looper because WebView calls must run on the UI thread.
 */
package com.syvovio.chmobile.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.syvovio.chmobile.CHWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片压缩工具类
 *
 */
public class CHBitmapUtils {

	private static final String TAG = "CHBitmapUtils";
	
	/**
	 * 对图片进行压缩
	 * @param dstWidth 目标宽度
	 * @param dstHeight 目标高度
	 * */
	public static void compressPicture(Activity activity, final CHWebView webView,  String srcPicPath, 
			final float	dstWidth, final float dstHeight, final String successKey, final String failKey)
    {
    	// Besides result and isSuccess, the JSON echoes successKey and failKey back to the page
    	// unchanged.
    	final JSONObject resultJson = new JSONObject();
    	boolean isSuccess = true;
		String result = "有错";
		
    	try {
    		resultJson.put("successKey", successKey);
			resultJson.put("failKey", failKey);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    	
    	// 获取图片
    	Bitmap bitmap = getLocalBitmap(srcPicPath);
    	if (bitmap != null) {
			// compress
			bitmap = BitmapUtils.resizeAndCropCenter(bitmap, (int)dstWidth, (int)dstHeight, true);
			if (bitmap != null) {
				String newPathName = getImageCachePath(srcPicPath);
				boolean isSave = saveLocalThumbnail(bitmap, newPathName);
				if (isSave) {
					isSuccess = true;
					// On success, result carries the new file's path, e.g. "/x/pic.ch.jpg" for the
					// source "/x/pic.jpg".
					result = newPathName;
				}else {
		    		result = "saveLocalThumbnail failed";
					isSuccess = false;
				}
			}else{
				result = "resizeAndCropCenter failed";
				isSuccess = false;
	    	}
    	}else{
    		result = "getLocalBitmap failed";
			isSuccess = false;
    	}
    	
    	try {
			resultJson.put("result", result);
			if (isSuccess) {
				resultJson.put("isSuccess", true);
			}else {
				resultJson.put("isSuccess", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Handler handler = new Handler(webView.getContext().getMainLooper());
		    handler.post(new Runnable() {
		        @Override
		        public void run() {
		        	// The JSON text is spliced in as a script literal, so commonCallback receives
		        	// it as an object argument.
		        	webView.loadUrl("javascript:commonCallback(" + resultJson.toString() + ");");
		        	
		        }
		    });
    }
	
	/**
	 * 根据本地路径名获取图片
	 * @param pathname  本地路径名
	 * @return Bitmap or null
	 */
	private static Bitmap getLocalBitmap (String pathname){
		Bitmap bitmap = null;
		// Null or empty paths, missing files and undecodable files all yield null, which the
		// caller reports as getLocalBitmap failed.
		if(pathname == null || pathname.isEmpty()) return bitmap;
		if (isFileExists(pathname)) {
			try {
				FileInputStream fis = new FileInputStream(pathname);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
		}
		return bitmap;
	}
	
	/**
	 * 判断本地路径文件是否存在
	 * @param pathname  本地路径名
	 * @return  true or false
	 */
	private static boolean isFileExists(String pathname){
		boolean isSuccess = false;
		if(pathname != null){
			try {
				File f = new File(pathname);
				if(!f.exists()) return isSuccess;
			} catch(Exception e) { 
			} 
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 保存文件
	 * @param bm  位图bitmap
	 * @param pathname  本地路径名
	 */
	private static boolean saveLocalThumbnail(Bitmap bm, String pathname){
		boolean isSuccess = false;
		if(bm == null || pathname == null || pathname.isEmpty()) return isSuccess;
		// An existing file at the target path is deleted first, so createNewFile starts from an
		// empty file.
		if (isFileExists(pathname)) {
			//如果文件已存在，则删除文件
			File fileToBeDeleted = new File(pathname);
			fileToBeDeleted.delete();
		}
		File newFile = new File(pathname);
		
		// new an empty file
		try {
			newFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return isSuccess;
		} catch (Exception e) {
			return isSuccess;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(newFile);
			// Writes JPEG at quality 100; true is returned only if compress reports success.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();// 将BitMap对象的数据写入到输出流当中
				isSuccess = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed on every path, including after write errors.
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isSuccess;
	}

	private static String getImageCachePath(String curImgPath)
	{
		String result="";
		// Inserts ".ch" before the last dot: "/a/b.jpg" becomes "/a/b.ch.jpg", and a path with no
		// dot such as "/a/b" becomes "/a/b.ch". The last dot anywhere in the path counts, so
		// "/a.d/b" gives "/a.ch.d/b".
		int dotPosition=curImgPath.lastIndexOf(".");
		if (dotPosition < 0) dotPosition = curImgPath.length();
		String firstPart=curImgPath.substring(0, dotPosition);
		String lastPart=curImgPath.substring(dotPosition);
		result=firstPart+".ch"+lastPart;
		return result;
	}

}
