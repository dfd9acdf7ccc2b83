/*
 * A WebView that, when built, fills in process-wide file paths in FileUtils, applies fixed web
 * settings, and keeps the broadcast receivers it registers on its context in a map by name. Every
 * constructor calls init, which sets LOCAL_FILE_PATH and DOWNLOAD_PATH only while they are empty,
 * so the first instance to succeed sets them for the whole process. A receiver must be
 * unregistered with the same name it was registered under.
 */
package com.syvovio.chmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvovio.chmobile.intf.broadcast.CHBroadcastReceiver;
import com.syvovio.chmobile.utils.FileUtils;
import com.syvovio.chmobile.utils.SDCardUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class CHWebView  extends WebView
{

	/**
	 * Keyed by receiver name, so a duplicate name is refused and unRegisterReceiver can find the
	 * instance.
	 */
	private Map<String, CHBroadcastReceiver> registReceiverMap = new HashMap<String, CHBroadcastReceiver>();
	
    public CHWebView(Context context)
    {
        super(context);
        init(context);
    }

    public CHWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CHWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    
    private void initWebView()
    {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.supportMultipleWindows();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        // Returning true consumes the long press, so the WebView's default long-press handling,
        // such as text selection, never starts.
        setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {// 禁止长按
                return true;
            }
        });
    }
    
    private void init(Context context) {
    	
    	// Uses external storage when it is available, otherwise the app's private files directory,
    	// ending with a slash.
    	if (TextUtils.isEmpty(FileUtils.LOCAL_FILE_PATH)){
    		if (SDCardUtils.isSDCardEnable()) {
    			FileUtils.LOCAL_FILE_PATH = new StringBuilder().append(Environment.getExternalStorageDirectory()).append(FileUtils.FILE_CACHE_PATH).append(File.separator).toString();
    		} else {
    			FileUtils.LOCAL_FILE_PATH = new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append("/").toString();
    		}
    	}

        
        // If external storage is not mounted, getSDPath returns an empty string and DOWNLOAD_PATH
        // stays empty, so the next instance tries again.
        if (TextUtils.isEmpty(FileUtils.DOWNLOAD_PATH)) {
        	String path = getSDPath();
        
        	if (!TextUtils.isEmpty(path)) {
        		
        		FileUtils.DOWNLOAD_PATH = new StringBuilder().append(path).append(FileUtils.DOWNLOAD_FOLD).toString();
        		File file = new File(FileUtils.DOWNLOAD_PATH);
        		if(!file.exists()){
        			file.mkdirs();
        		}
        	} 
        }
        
        initWebView();
    }
    
    /**
     * Returns the external storage root with a trailing slash, or an empty string when storage is
     * not mounted or the root is null.
     */
    private String getSDPath() { 
    	String sdDir = ""; 
    	boolean sdCardExist = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED);   //判断sd卡是否存在 
    	if (sdCardExist) {                               
    		File file = Environment.getExternalStorageDirectory();
    		if (file != null) {
    			sdDir = file.toString();
    			sdDir += "/";
    		}
    	}//获取根目录 
    	return sdDir; 
    }
    
    public void registerReceiver(String receiverName, CHBroadcastReceiver receiver, IntentFilter mFilter) {
    	// A name already in the map is logged and not registered, so the first receiver for a name
    	// stays until it is unregistered.
    	if (registReceiverMap.get(receiverName) == null && getContext() != null) {
			registReceiverMap.put(receiverName, receiver);
			getContext().registerReceiver(receiver, mFilter);
		} else {
			System.out.println("webview 已经注册了该广播！");
		}
	}
    
    /**
     * Names not in the map are ignored; a found entry is removed from the map and then
     * unregistered from the context.
     */
    public void unRegisterReceiver(String receiverName) {
    	CHBroadcastReceiver receiver = registReceiverMap.get(receiverName);
		if (receiver != null && getContext() != null) {
			registReceiverMap.remove(receiverName);
			getContext().unregisterReceiver(receiver);
		}
	}
}
