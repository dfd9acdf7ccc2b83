/*
 * Encrypts and decrypts strings with the javaTEA library's TEA routines, using a fixed UTF-8 key
 * and 16 rounds, with the ciphertext carried as a hex string.
 */
package com.syvovio.camp.kcore.modules.cloudencrypt;

import java.io.UnsupportedEncodingException;

import javaTEA.tea;

/**
 * 用户云端敏感数据TEA加密。
 */
public class TEA {
    private static final String CHARSET = "UTF-8";
    private static final String KEY = "YOUR_TEA_KEY";
    private static final int ROUND = 16;

    public static String encrypt(String content){
        byte[] strByte = null;
        String result = null;
        try {
            strByte = content.getBytes(CHARSET);
            byte[] keyByte = KEY.getBytes(CHARSET);
            // Plaintext goes in as UTF-8 bytes; decrypt must use the same key and ROUND to reverse
            // it.
            result = tea.hex_en(strByte, keyByte, ROUND);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 始终可用
        }
        // Null comes back only if the charset lookup fails; a null content throws
        // NullPointerException instead.
        return result;
    }

    public static String decrypt(String encryptContent){
        byte[] keyByte = null;
        String result = null;
        try {
            keyByte = KEY.getBytes(CHARSET);
            result = tea.hex_de(encryptContent, keyByte, ROUND);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 始终可用
        }
        return result;
    }
}
