/*
 * Extracts zip archives from a file or a stream into a directory, creating parent folders and
 * overwriting existing files. Any entry whose canonical path leaves the target directory aborts
 * with a SecurityException; entries written before it stay on disk.
 */
package com.melvitix.sh.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压页面包
 */
public class ZIP {

	/** 解压 zip 文件到目录 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		InputStream in = new FileInputStream(zipFileString);
		try {
			foldZipFolder(in, outPathString);
		} finally {
			in.close();
		}
	}

	/** 解压 zip 流到目录，已有文件被覆盖 */
	public static void foldZipFolder(InputStream zipStream, String outPathString) throws Exception {
		// The ZipInputStream is left open; closing the source stream is the caller's job, as
		// UnZipFolder does.
		ZipInputStream zip = new ZipInputStream(zipStream);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		// The trailing separator keeps a sibling such as out2 from passing as inside out.
		String base = new File(outPathString).getCanonicalPath() + File.separator;
		while ((entry = zip.getNextEntry()) != null) {
			File file = new File(outPathString, entry.getName());
			if (!(file.getCanonicalPath() + File.separator).startsWith(base)) {
				throw new SecurityException("Zip entry outside target directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				int n;
				while ((n = zip.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		}
	}
}
