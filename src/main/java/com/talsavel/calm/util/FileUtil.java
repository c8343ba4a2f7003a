/*
 * File helpers rooted at appDir, the Relax folder on external storage, computed once when the
 * class loads. copyAssets copies each entry of an assets folder into a directory, skipping names
 * that already exist. It stops at the first IOException, keeping what was already copied.
 * deleteDirectory removes a file or a folder tree depth first.
 */
package com.talsavel.calm.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    public static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Relax";

    public static String getUpdateDir() {
        return appDir + "/update";
    }

    /**
     * Copies every file of an assets folder into destDirPath. Files already there are kept.
     */
    public static void copyAssets(Context context, String assetFolder, String destDirPath) {
        File destDir = new File(destDirPath);
        // If the folder is missing, FileOutputStream throws and the whole copy ends in the catch
        // below.
        destDir.mkdirs();
        try {
            String[] names = context.getAssets().list(assetFolder);
            if (names == null) {
                return;
            }
            byte[] buffer = new byte[8192];
            for (String name : names) {
                File dest = new File(destDir, name);
                // An existing file is kept even if the asset has changed, so a new asset reaches
                // the folder only after the old file is deleted.
                if (dest.exists()) {
                    continue;
                }
                // try-with-resources closes both streams even when a read or write fails.
                try (InputStream in = context.getAssets().open(assetFolder + "/" + name);
                     OutputStream out = new FileOutputStream(dest)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null path gives false rather than throwing.
     */
    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteDirectory(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, which ends the recursion.
        // Children go first because File.delete refuses non-empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Only this file's result is returned; a child that could not be deleted shows up as this
        // folder's delete failing.
        return file.delete();
    }
}
