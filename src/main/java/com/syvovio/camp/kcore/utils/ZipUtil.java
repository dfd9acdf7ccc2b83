/*
 * Forwards zip extraction to UnZip.unZipFolder and lets any exception it throws reach the caller.
 */
package com.syvovio.camp.kcore.utils;

import com.syvovio.chmobile.upgrade.UnZip;

/**
 * zip解压（轻应用包等），实际解压由JS桥的UnZip完成
 */
public class ZipUtil {

    /**
     * 把zip文件解压到目录outPath（不存在则创建），同名文件被覆盖
     */
    public static void UnZipFolder(String zipFile, String outPath) throws Exception {
        UnZip.unZipFolder(zipFile, outPath);
    }
}
