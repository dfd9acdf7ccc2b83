/*
 * Encrypts text with Blowfish in ECB mode with PKCS5 padding, using the UTF-8 bytes of a string as
 * the key, and returns the result as lowercase hex.
 */
package com.syvovio.camp.kcore.modules.cloudencrypt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 云账号密码的Blowfish加密，结果为十六进制字符串
 */
public class Blowfish {
	private SecretKeySpec key;

	public Blowfish(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
	}

	public String encryptString(String text) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two hex digits. For example, 5 input bytes pad to an 8-byte block,
			// which gives 16 characters.
			for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any cipher failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
