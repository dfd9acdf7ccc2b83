/*
 * Extracts every zip entry under a destination folder. unZipFolder does the work and rejects
 * entries that resolve outside that folder, while upZipFile wraps it to report success or failure
 * to the page through the callback. Both keys are passed either way, and the boolean tells the
 * callback which outcome happened.
 */
package com.syvovio.chmobile.upgrade;

import com.syvovio.chmobile.intf.io.ChNativeIO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 解压zip包到指定目录，结果通过commonCallback返回页面
 */
public class UnZip {

    /**
     * 解压并回调页面
     *
     * @param zipPath  zip文件路径
     * @param destDir  解压目录
     */
    public void upZipFile(String zipPath, String destDir, String successKey, String failKey,
                          ChNativeIO.IJSCommonCallback callback) throws ZipException, IOException {
        try {
            unZipFolder(zipPath, destDir);
        } catch (IOException e) {
            if (callback != null) {
                callback.callbac(successKey, failKey, false, "解压失败，" + e.getMessage());
            }
            // The page is told first, and then the error still propagates to the caller.
            throw e;
        }
        if (callback != null) {
            callback.callbac(successKey, failKey, true, "解压成功");
        }
    }

    /**
     * 把zipPath解压到destDir（目录不存在则创建），已有同名文件被覆盖；
     * 解压后会落到destDir之外的条目视为非法包。
     */
    public static void unZipFolder(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        // The trailing separator stops a sibling such as out2 from passing a prefix check against
        // out.
        String base = dest.getCanonicalPath() + File.separator;
        ZipFile zip = new ZipFile(zipPath);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                // Directory entries get a separator too, so an entry that is dest itself, such as
                // ./, equals base and passes.
                String target = out.getCanonicalPath() + (entry.isDirectory() ? File.separator : "");
                // For example, ../x resolves above dest and fails here; ZipException is an
                // IOException, so upZipFile reports it.
                if (!target.startsWith(base)) {
                    throw new ZipException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("cannot create " + out);
                    }
                    continue;
                }
                // Parents are created here because a file entry may come before its directory
                // entry, or have none.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                InputStream in = zip.getInputStream(entry);
                // FileOutputStream truncates any existing file, which is how an existing file gets
                // overwritten.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }
}
