/*
 * Fingerprints the app's first signing certificate with MD5 and renders the digest as 32 lowercase
 * hex characters.
 */
package com.talsavel.jypay.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class SignUtil {

    /**
     * 应用签名证书的 MD5（小写十六进制），取不到时返回空串
     */
    public static String getSign(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, and
                // %02x pads 10 to 0a, so every byte takes exactly two characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            JyPayLog.e("FFF", "getSign-->" + e.getMessage());
            return "";
        }
    }
}
