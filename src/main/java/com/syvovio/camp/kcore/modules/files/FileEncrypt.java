/*
 * Encrypts and decrypts whole files by applying DES three times in a row, each pass with a
 * different 8-character segment of one 24-character key. setKey must be called before either
 * direction; encryption runs segments 0, 1, 2 and decryption undoes them in the order 2, 1, 0 with
 * the same key. Files are read fully into memory, transformed, and written to the destination
 * path, and the public file methods report success as a boolean instead of throwing. main runs a
 * round trip from one file to two outputs.
 */
package com.syvovio.camp.kcore.modules.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 该类用于对文件的加解密
 */
public class FileEncrypt {

    /**
     * Holds the three key segments from setKey; all are null until then, which makes the first
     * cipher call fail and the operation return false.
     */
    private String[] key = new String[3];


    /**
     * Encrypts the source file to one path, then decrypts that output to another with the same
     * key, so the second output should match the source.
     */
    public static void main(String[] data) {
        String src_1 = "E:\\TouchC.properties";
        String des_1 = "E:\\TouchC.Data";
        String des_2 = "E:\\TouchC.Data2222";
        String secretKey_1 = "12345678asdfghjk!@#$%^&*";
        String secretKey_2 = "12345678asdfghjk!@#$%^&*";
        FileEncrypt fileEncrypt = new FileEncrypt();
        fileEncrypt.setKey(secretKey_1);
        fileEncrypt.encryption(src_1, des_1);
        fileEncrypt.setKey(secretKey_2);
        fileEncrypt.decryption(des_1, des_2);
    }

    private String getKey(int i) {
        return key[i];
    }

    /**
     * 24位密钥拆分为三段8位DES密钥
     */
    public void setKey(String secretKey) {
        // The string needs at least 24 characters or substring throws
        // StringIndexOutOfBoundsException; characters past the 24th are ignored.
        key[0] = secretKey.substring(0, 8);
        key[1] = secretKey.substring(8, 16);
        key[2] = secretKey.substring(16, 24);
    }

    public boolean encryption(String src, String des) {
        try {
            File file = new File(src);
            if (file.exists()) {
                if (file.isFile()) {
                    InputStream in = new FileInputStream(file);
                    byte[] data;
                    try {
                        data = toByteArray(in);
                    } finally {
                        in.close();
                    }

                    // If any pass fails, encrypt returns null, a later step throws, and the outer
                    // catch returns false. Under PKCS5 padding each pass grows the data to the
                    // next multiple of 8, so 10 bytes become 16, then 24, then 32.
                    byte[] encrypt = encrypt(data, getKey(0));

                    encrypt = encrypt(encrypt, getKey(1));

                    encrypt = encrypt(encrypt, getKey(2));

                    FileOutputStream out = new FileOutputStream(des);
                    try {
                        out.write(encrypt);
                    } finally {
                        out.close();
                    }
                    return true;
                }
            }

            // A missing path or a directory gives false without writing anything.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the stream to its end but leaves it open; closing it is the caller's job.
     */
    public boolean decryption(InputStream in, String des) {
        try {
            byte[] data = toByteArray(in);

            // Segments run in reverse of encryption; a wrong key or order makes doFinal throw, and
            // the method returns false.
            byte[] decrypt = decrypt(data, getKey(2));

            decrypt = decrypt(decrypt, getKey(1));

            decrypt = decrypt(decrypt, getKey(0));

            FileOutputStream out = new FileOutputStream(des);
            try {
                out.write(decrypt);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean decryption(String src, String des) {
        try {
            File file = new File(src);
            if (file.exists()) {
                if (file.isFile()) {
                    InputStream in = new FileInputStream(file);
                    byte[] data;
                    try {
                        data = toByteArray(in);
                    } finally {
                        in.close();
                    }
                    byte[] decrypt;
                    // Same reverse order as the stream overload.
                    decrypt = decrypt(data, getKey(2));

                    decrypt = decrypt(decrypt, getKey(1));

                    decrypt = decrypt(decrypt, getKey(0));

                    FileOutputStream out = new FileOutputStream(des);
                    try {
                        out.write(decrypt);
                    } finally {
                        out.close();
                    }
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Copies in 4096-byte chunks until read returns -1; an empty stream yields an empty array.
     */
    public byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * DES加密
     */
    public byte[] encrypt(byte[] datasource, String key) {
        try {
            SecureRandom random = new java.security.SecureRandom();
            // DESKeySpec takes the first 8 bytes of the key in the platform default charset and
            // throws if there are fewer than 8.
            DESKeySpec desKey = new DESKeySpec(key.getBytes());
            // Create a key factory, then use it to create a SecretKey from our
            // DESKeySpec
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            // Create a cipher using that key to initialize it
            Cipher cipher = Cipher.getInstance("DES");
            // Plain "DES" selects the provider's default mode and padding; decrypt uses the same
            // string, so both sides match.
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            // Now, do the encryption operation
            return cipher.doFinal(datasource);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any failure, including a bad key, is printed and turned into a null result.
        return null;
    }


    /**
     * DES解密
     */
    public byte[] decrypt(byte[] src, String key) throws Exception {
        // Unlike encrypt, failures here propagate to the caller, which the decryption methods
        // catch and turn into false.
        SecureRandom random = new java.security.SecureRandom();
        // Create a DESKeySpec object using the secret key
        // as a byte array
        DESKeySpec desKey = new DESKeySpec(key.getBytes());
        // Create a key factory, then use it to create a SecretKey from our
        // DESKeySpec
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(desKey);
        // Create a cipher using that key to initialize it
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, securekey, random);
        // Now, do the decryption operation
        return cipher.doFinal(src);

    }


}
