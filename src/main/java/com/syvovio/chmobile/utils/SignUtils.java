/*
 * Provides one entry point that turns a string into an MD5 digest, Base64, AES, DES or 3DES
 * output, and reverses the reversible ones. CryptService picks a private routine by comparing its
 * two int codes against AppUtils constants. Every cipher routine derives both its key bytes and
 * its CBC IV from the caller's key string through createKey, so the same key string always yields
 * the same key and IV. Binary results leave as lowercase hex via toHexString, and decryption
 * inputs come back through convertHexString, so ciphertext travels as hex text.
 */
package com.syvovio.chmobile.utils;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具 service
 */

public class SignUtils {

	/**
	 * Encoding for plaintext, keys, digests and decrypted output in the MD5, AES, DES and 3DES
	 * paths.
	 */
	private static final String CHARSET = "UTF-8";

	/**
	 * Flag passed to android.util.Base64; 0 is Base64.DEFAULT, so encoded output can contain line
	 * terminators, which are then hex-encoded along with the rest.
	 */
	private static int BASE64TYPE = 0;

	/**
	 * 加解密统一请求接口
	 * 
	 * @param AlgorithmType
	 *            -- 方法标记
	 * @param sourceStr
	 *            -- 待处理的字符串
	 * @param key
	 *            -- 密钥
	 * @return
	 */
	public static String CryptService(int OperationType, int AlgorithmType,
			String sourceStr, String key) throws Exception {
		// Stays empty when the pair of codes matches no branch, e.g. operation 1 with algorithm 4
		// (MD5 has no decrypt branch), or an operation code other than 0 or 1.
		String result = "";

		// Operation and algorithm codes overlap (Decrypt and _AES are both 1), so each argument is
		// compared only against its own group of constants.
		if (OperationType == AppUtils.Encrypt.getCode()) {
			if (AlgorithmType == AppUtils._MD5.getCode()) {
				result = getMD5Digest(sourceStr);
			} else if (AlgorithmType == AppUtils._Base64.getCode()) {
				result = getBase64Encrypt(sourceStr);
			} else if (AlgorithmType == AppUtils._AES.getCode()) {
				result = getAesEncrypt(sourceStr, key);
			} else if (AlgorithmType == AppUtils._DES.getCode()) {
				result = getDesEncrypt(sourceStr, key);
			} else if (AlgorithmType == AppUtils._3DES.getCode()) {
				result = get3DesEncrypt(sourceStr, key);
			}
		} else if (OperationType == AppUtils.Decrypt.getCode()) {
			if (AlgorithmType == AppUtils._Base64.getCode()) {
				result = getBase64Decrypt(sourceStr);
			} else if (AlgorithmType == AppUtils._AES.getCode()) {
				result = getAesDecrypt(sourceStr, key);
			} else if (AlgorithmType == AppUtils._DES.getCode()) {
				result = getDesDecrypt(sourceStr, key);
			} else if (AlgorithmType == AppUtils._3DES.getCode()) {
				result = get3DesDecrypt(sourceStr, key);
			}
		}
		return result;
	}

	/**
	 * 进行MD5加密。
	 * 
	 * @param data
	 *            -- 待摘要的数据
	 * @return 16进制摘要
	 */
	private static String getMD5Digest(String data) throws IOException,
			NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Digest of the UTF-8 bytes; its 16 bytes become 32 hex characters after toHexString.
		byte[] bytes = md.digest(data.getBytes(CHARSET));
		return toHexString(bytes);
	}

	/**
	 * 进行 BASE64加密。
	 * 
	 * @param resource
	 *            -- 加密原文
	 * @return BASE64结果的HEX码
	 */
	private static String getBase64Encrypt(String resource)
			throws UnsupportedEncodingException {
		byte[] data = Base64.encode(resource.getBytes(CHARSET),
				BASE64TYPE);
		// The Base64 text bytes are hex-encoded again, so getBase64Decrypt must undo the hex layer
		// first.
		return toHexString(data);
	}

	/**
	 * 进行 BASE64解密 。
	 * 
	 * @param source
	 *            -- 解密原文(HEX码)
	 * @return 解密后的字符串
	 */
	private static String getBase64Decrypt(String source)
			throws UnsupportedEncodingException {
		// Reverses getBase64Encrypt: hex to Base64 bytes, then Base64 to raw bytes, which become a
		// String with the platform default charset.
		String result = new String(Base64.decode(convertHexString(source),BASE64TYPE));
		return result;
	}

	/**
	 * 进行 AES加密。
	 * @param content -加密的原内容
	 * @param encryptKey -密钥
	 * @return 16进制字符串
	 * @throws Exception
	 */
	private static String getAesEncrypt(String content, String encryptKey)
			throws Exception {
		byte[] data = content.getBytes(CHARSET);
		// Key is the first 16 hex characters of MD5(key), used as 16 ASCII bytes, which gives
		// AES-128.
		SecretKeySpec secretKeySpec = new SecretKeySpec(createKey(encryptKey,
				16), "AES");
		// IV comes from hashing the key's MD5 hex again and taking 16 characters, so it is fixed
		// per key; getAesDecrypt must derive it identically or decryption fails.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(encryptKey), 16));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
		return toHexString(cipher.doFinal(data));
	}

	/**
	 * AES解密
	 * @param encrypt -待解密的内容
	 * @param decryptKey -密钥
	 * @return 解密后的原内容
	 * @throws Exception
	 */
	public static String getAesDecrypt(String encrypt, String decryptKey)
			throws Exception {
		// Input must be the hex produced by getAesEncrypt; an odd trailing character is dropped by
		// convertHexString.
		byte[] data = convertHexString(encrypt);
		SecretKeySpec secretKeySpec = new SecretKeySpec(createKey(decryptKey,
				16), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(decryptKey), 16));
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		// A wrong key or altered ciphertext usually fails here with a padding exception rather
		// than returning garbage.
		data = cipher.doFinal(data);
		return data == null ? null : new String(data, CHARSET);
	}

	/**
	 * 进行 DES加密。
	 * @param encryptString -加密的原内容
	 * @param encryptKey -密钥
	 * @return 16进制字符串
	 * @throws Exception
	 */
	public static String getDesEncrypt(String encryptString,
			String encryptKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// DESKeySpec reads the first 8 bytes, so only 8 hex characters of the key's MD5 are used.
		DESKeySpec desKeySpec = new DESKeySpec(createKey(encryptKey, 8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		// DES has an 8-byte block, so the IV takes 8 characters instead of 16.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(encryptKey), 8));
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

		byte[] retByte = cipher.doFinal(encryptString.getBytes(CHARSET));
		return toHexString(retByte);
	}

	/**
	 * 进行 DES解密。
	 * 
	 * @param datasource
	 *            -- 待解密的数据(HEX码)
	 * @param decodeKey
	 *            -- 算法密钥
	 * @return 解密后的原内容
	 */
	private static String getDesDecrypt(String datasource, String decodeKey)
			throws Exception {

		byte[] bytesrc = convertHexString(datasource);

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// Key and IV derivation must match getDesEncrypt exactly for the round trip to work.
		DESKeySpec desKeySpec = new DESKeySpec(createKey(decodeKey, 8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(decodeKey), 8));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		byte[] retByte = cipher.doFinal(bytesrc);

		return new String(retByte, CHARSET);
	}

	/**
	 * 进行 3DES加密。
	 * 
	 * @param datasource
	 *            -- 待加密的数据
	 * @param decodeKey
	 *            -- 算法密钥
	 * @return 16进制字符串
	 */
	private static String get3DesEncrypt(String datasource, String decodeKey)
			throws Exception {

		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// DESede needs 24 key bytes, so 24 of the 32 MD5 hex characters are used; the IV stays 8
		// bytes because the block size is that of DES.
		DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(
				createKey(decodeKey, 24));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey secretKey = keyFactory.generateSecret(deSedeKeySpec);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(decodeKey), 8));
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

		byte[] retByte = cipher.doFinal(datasource.getBytes(CHARSET));

		return toHexString(retByte);
	}

	/**
	 * 进行 3DES解密。
	 * 
	 * @param datasource
	 *            -- 待解密的数据(HEX码)
	 * @param decodeKey
	 *            -- 算法密钥
	 * @return 解密后的原内容
	 */
	private static String get3DesDecrypt(String datasource, String decodeKey)
			throws Exception {

		byte[] bytesrc = convertHexString(datasource);

		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(
				createKey(decodeKey, 24));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede"); // 基于密钥工厂，根据密钥规范转换为密钥
		SecretKey secretKey = keyFactory.generateSecret(deSedeKeySpec);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(createKey(
				getMD5Digest(decodeKey), 8));
		cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
		byte[] retByte = cipher.doFinal(bytesrc);

		return new String(retByte, CHARSET);
	}

	/**
	 * Turns any key string into exactly size bytes: the MD5 hex of the key (null treated as
	 * empty), cut or padded to size characters. The hex is 32 characters, so sizes 8, 16 and 24
	 * only truncate; a size above 32 would pad with '\0' characters, each encoding to one byte.
	 * Example: size 8 keeps characters 0 to 7 of the digest.
	 */
	private static byte[] createKey(String key, int size) throws Exception {
		key = getMD5Digest(key == null ? "" : key);
		StringBuffer sb = new StringBuffer(size);
		sb.append(key);
		sb.setLength(size);
		return sb.toString().getBytes(CHARSET);
	}

	/**
	 * Parses two characters per byte; parseInt gives 0 to 255 and the cast wraps 128 to 255 to
	 * negatives, e.g. "0aff" becomes {10, -1}. An odd final character is ignored, and non-hex
	 * input throws NumberFormatException.
	 */
	public static byte[] convertHexString(String ss) {
		byte digest[] = new byte[ss.length() / 2];
		for (int i = 0; i < digest.length; i++) {
			int byteValue = Integer.parseInt(ss.substring(2 * i, 2 * i + 2),
					16);
			digest[i] = (byte) byteValue;
		}
		return digest;
	}

	public static String toHexString(byte b[]) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff undoes sign extension so byte -1 prints as "ff", not "ffffffff";
			// single digits like "a" are padded to "0a" so each byte is two characters.
			String plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}
		return hexString.toString();
	}

	/**
	 * Round-trips a sample string through AES, DES and 3DES, using codes 0/1 for encrypt/decrypt
	 * and 1 to 3 for the algorithm, then prints its MD5, for which the key argument is ignored.
	 */
	public static void main(String[] args) {
		String content = "香辣口水鱼，123454321，qscftu，*&^%$#@!";
		try {
			String enStr1 = CryptService(0, 1, content, "thisisatest12463521");
			System.out.println("AES加密结果：" + enStr1);
			String dcStr1 = CryptService(1, 1, enStr1, "thisisatest12463521");
			System.out.println("AES解密结果：" + dcStr1);
			String enStr2 = CryptService(0, 2, content, "thisisatest12463521");
			System.out.println("DES加密结果：" + enStr2);
			String dcStr2 = CryptService(1, 2, enStr2, "thisisatest12463521");
			System.out.println("DES解密结果：" + dcStr2);
			String enStr3 = CryptService(0, 3, content, "thisisatest12463521");
			System.out.println("3DES加密结果：" + enStr3);
			String dcStr3 = CryptService(1, 3, enStr3, "thisisatest12463521");
			System.out.println("3DES解密结果：" + dcStr3);
			String enStr4 = CryptService(0, 4, content, "");
			System.out.println("MD5加密结果：" + enStr4);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Holds both operation codes (0, 1) and algorithm codes (1 to 5) in one enum; CryptService
	 * compares only getCode(), and toString returns that code as text.
	 */
	public enum AppUtils {
		Encrypt(0, "Encrypt"), Decrypt(1, "Decrypt"),

		_AES(1, "AES"), _DES(2, "DES"), _3DES(3, "3DES"), _MD5(4, "MD5"), _Base64(
				5, "Base64");

		private int code;
		private String describle;

		private AppUtils(int id, String method) {
			code = id;
			describle = method;
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			return String.valueOf(code);
		}

	}

}
