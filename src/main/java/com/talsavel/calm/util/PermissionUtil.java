/*
 * Names the external storage read and write permissions and reports whether both are granted.
 * FileLogger skips writing unless hasAllPermissions is true.
 */
package com.talsavel.calm.util;

import android.Manifest;

public class PermissionUtil {
    public static String[] getPermissions() {
        // A new array is built on each call, so a caller may change it without affecting others.
        String[] permissions = new String[2];
        permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
        permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return permissions;
    }

    public static boolean hasAllPermissions() {
        return PermissionChecker.getDeniedPermissions(getPermissions()).isEmpty();
    }
}
