/*
 * Hashes a whole file with MD5 in 8 KB reads and turns the 16-byte digest into hex text; a missing
 * MD5 provider is rethrown as IOException.
 */
package com.melvitix.sh.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5校验
 */
public class MD5Util {

	/** 文件内容的MD5，32位小写十六进制 */
	public static String getFileMD5String(File file) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// %02x keeps leading zeros and prints a negative byte unsigned, e.g. 10 as "0a" and -1
			// as "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
