/*
 * Lists which of the given permissions the app currently lacks, keeping input order and
 * duplicates. An empty argument list yields an empty list.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker {

    public static List<String> getDeniedPermissions(String... allPermissions) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : allPermissions) {
            if (isPermissionDenied(permission)) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }


    private static boolean isPermissionDenied(String permission) {
        // Uses the stored application context, so AppGlobals.setContext must run first or
        // getContext throws NullPointerException.
        Context context = AppGlobals.getContext();

        return (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED);
    }
}
