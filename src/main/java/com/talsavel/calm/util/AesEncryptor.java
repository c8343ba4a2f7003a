/*
 * Encrypts a string with AES/ECB/PKCS5Padding under a 16-character key. A missing or wrong-length
 * key returns null, and any failure during encryption returns an empty string.
 */
package com.talsavel.calm.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    /**
     * 加密
     */

    public static String encrypt(String sSrc, String sKey)  {
        if (sKey == null) {

            System.out.print("Key为空null");
            return null;
        }
// 判断Key是否为16位
        if (sKey.length() != 16) {
            // The check counts chars, but the key is built from UTF-8 bytes. Sixteen ASCII
            // characters give a 16-byte AES-128 key, while any non-ASCII character makes the key
            // longer and the failure ends in the catch.
            System.out.print("Key长度不是16位");
            return null;
        }
        try {
            com.jayfeng.lesscode.core.LogLess.$d("sSrc.length-->" + sSrc.length());
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");//"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // PKCS5 padding rounds the output up to whole 16-byte blocks; for example, 20 input
            // bytes produce 32.
            byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));
            String encryptStr= new Base64().decodeToString(encrypted);
            com.jayfeng.lesscode.core.LogLess.$d("encryptStr-->" + encryptStr);
            return encryptStr;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

}
