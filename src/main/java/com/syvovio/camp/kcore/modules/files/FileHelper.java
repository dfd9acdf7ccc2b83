/*
 * Opens a file in whatever app handles its type, guessing the MIME type from the extension and
 * starting a view intent; if no app accepts it, a toast is shown instead.
 */
package com.syvovio.camp.kcore.modules.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.syvovio.camp.kcore.utils.ToolsUtil;

import java.io.File;
import java.util.Locale;

/**
 * 按文件类型用系统应用打开文件
 */
public class FileHelper {
	private Context context;

	public FileHelper(Context context) {
		this.context = context;
	}

	public void openFile(File file) {
		openFile(file.getPath());
	}

	public void openFile(String path) {
		File file = new File(path);
		String name = file.getName();
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (extension.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK allows the start from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ToolsUtil.showToast("没有可以打开此文件的应用");
		}
	}
}
