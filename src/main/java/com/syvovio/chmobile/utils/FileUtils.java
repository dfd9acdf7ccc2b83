/*
 * Static and singleton helpers for files: UTF-8 text read and write, delete, copy, mapping a file
 * or content Uri to an existing local path, and saving a Bitmap by extension. Failures are logged
 * and turned into null, false or "" instead of being thrown, and streams are closed in finally
 * through close().
 */
package com.syvovio.chmobile.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具：页面沙盒目录(LOCAL_FILE_PATH)、下载目录(DOWNLOAD_PATH)下的文本文件及图片文件操作
 */
public class FileUtils {

    /** 页面读写文件的本地目录，以"/"结尾，由CHWebView初始化 */
    public static String LOCAL_FILE_PATH = "";
    /** 下载目录，由CHWebView初始化 */
    public static String DOWNLOAD_PATH = "";
    /** 外部存储下的缓存文件夹（以"/"开头） */
    public static final String FILE_CACHE_PATH = "/CHMobile/files";
    /** 外部存储下的下载文件夹 */
    public static final String DOWNLOAD_FOLD = "CHMobile/download";

    /**
     * Created lazily under the class lock, so getInstance always hands out this one object.
     */
    private static FileUtils instance;

    private FileUtils() {
    }

    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * 读取文本文件(UTF-8)，文件不存在或读取失败返回null
     */
    public String readFile(String path) {
        File file = new File(path);
        // Directories and missing paths both return null.
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once, after all bytes are read, keeps multi-byte characters that were split
            // across buffers intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 写文本文件(UTF-8)，覆盖原有内容
     */
    public boolean writeFile(String path, String text) {
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent folders are created first; if that fails, false is returned before the
        // file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Null text writes an empty file.
            out.write((text == null ? "" : text).getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false for directories or missing files; only regular files are deleted.
        return file.isFile() && file.delete();
    }

    /**
     * 取得Uri对应的本地文件路径，文件不存在时返回""
     */
    public static String isFileExists(Context context, Uri uri) {
        if (uri == null || Uri.EMPTY.equals(uri)) {
            return "";
        }
        String path = null;
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path, the same as file.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        } else if ("content".equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                // For content Uris the path comes from the provider's DATA column; a provider
                // without that column throws in getColumnIndexOrThrow, which is logged and ends in
                // "".
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Any other scheme, or a path that is not an existing regular file, returns "".
        if (path != null && new File(path).isFile()) {
            return path;
        }
        return "";
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(String srcPath, String destPath) {
        File src = new File(srcPath);
        if (!src.isFile()) {
            return false;
        }
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // An existing destination file is truncated and overwritten.
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * 保存图片（.png保存为PNG，其余保存为JPEG），成功返回保存路径，失败返回""
     */
    public static String savePicture(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return "";
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return "";
        }
        // The check ignores case: a.PNG is saved as PNG, while a.jpg or a.webp becomes JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is ignored for PNG; a false result from compress is treated as failure.
            if (!bitmap.compress(format, 100, out)) {
                return "";
            }
            out.flush();
            // Returns the absolute form, so a relative input path comes back resolved.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            close(out);
        }
    }

    /**
     * Close errors are logged and never thrown, so they cannot replace a method's result.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
