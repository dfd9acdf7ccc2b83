/*
 * Encrypts and decrypts text with FileEncrypt's DES routine: encrypt2 turns the UTF-8 bytes into
 * single-line Base64 ciphertext, and decrypt2 undoes those steps with the same key.
 */
package com.syvovio.camp.product.smmp;

import android.util.Base64;

import com.syvovio.camp.kcore.modules.files.FileEncrypt;

/**
 * 字符串DES加解密（Base64文本），DES运算与FileEncrypt相同
 */
public class DESUtils {

	public static String encrypt2(String data, String key) throws Exception {
		return Base64.encodeToString(new FileEncrypt().encrypt(data.getBytes("UTF-8"), key), Base64.NO_WRAP);
	}

	public static String decrypt2(String data, String key) throws Exception {
		return new String(new FileEncrypt().decrypt(Base64.decode(data, Base64.NO_WRAP), key), "UTF-8");
	}
}
