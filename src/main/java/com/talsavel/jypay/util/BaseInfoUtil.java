/*
 * Reads facts about the running app from the package manager and joins them into one
 * pipe-separated order info string. Every lookup turns a missing package or key into an empty
 * string, so a failed lookup leaves an empty field and does not break the string.
 */
package com.talsavel.jypay.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class BaseInfoUtil {

    public static String getAppMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The key is checked before String.valueOf, which would otherwise turn a missing value
            // into the text null.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            JyPayLog.e("FFF", "getAppMetaData-->" + e.getMessage());
        }
        return "";
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            JyPayLog.e("FFF", "getVersionName-->" + e.getMessage());
            return "";
        }
    }

    /**
     * 预支付订单信息：sinfo|渠道|版本|包名|机型|stype
     */
    public static String getCpParams(Context context, String sinfo, int stype) {
        // Example: sinfo a, channel c1, version name 2.0, package p, model M and stype 3 give
        // a|c1|2.0|p|M|3.
        return sinfo + "|" + getAppMetaData(context, "UMENG_CHANNEL") + "|" + getVersionName(context)
                + "|" + context.getPackageName() + "|" + Build.MODEL + "|" + stype;
    }
}
