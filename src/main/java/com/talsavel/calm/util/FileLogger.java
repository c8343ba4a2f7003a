/*
 * Appends debug log lines to a text file on external storage and builds timestamped paths for
 * separate log files. log writes only in debug mode. writeLogFile then requires both storage
 * permissions from PermissionUtil before handing the write to a single-thread executor, so lines
 * reach the file one at a time, in the order they were submitted. getLogFilePath uses a different
 * directory, built from the public path fields.
 */
package com.talsavel.calm.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileLogger {

    /**
     * Static fields initialize in textual order, so rootDir must stay above cacheDir and cacheDir
     * above logDir, each building on the one before.
     */
    private static String rootDir = "Relax" + File.separator;
    public static String cacheDir = rootDir + "cacheDir" + File.separator;
    public static String logDir = cacheDir + "LOG";

    private static ExecutorService executor = Executors.newFixedThreadPool(1);
    private static String sdLogDir;

    static {
        // Resolved once when the class loads; every appended line goes to log.txt under this
        // folder.
        sdLogDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Relax/SLog";
    }

    public static void log(String text) {
        if (AppGlobals.isDebugMode()) {
            writeLogFile("fd", text);
        }
    }

    private static void writeLogFile(final String tag, final String log) {
        // Without read and write storage permission the line is dropped rather than queued.
        if (!PermissionUtil.hasAllPermissions()) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                File storeDir = new File(sdLogDir);
                if (!storeDir.exists()) {
                    // mkdirs creates the missing parent folders too.
                    storeDir.mkdirs();
                }
                String fileName = "log.txt";
                File logFile = new File(sdLogDir + File.separator + fileName);
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Age is measured from the last write, not from creation. Three days is 1000 ×
                    // 60 × 60 × 24 × 3 = 259,200,000 ms. A file left idle longer is deleted and
                    // started empty, while one written at least every three days keeps growing.
                    long time = logFile.lastModified();
                    long now = System.currentTimeMillis();
                    if ((now - time) > (1000L * 60 * 60 * 24 * 3)) {
                        logFile.delete();
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                FileWriter writer = null;
                try {
                    // true opens the file in append mode. Each line holds the timestamp, a space,
                    // the tag, "/LIB_LOG：", the text and a newline.
                    writer = new FileWriter(logFile, true);
                    writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + tag + "/LIB_LOG：" + log + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    public static String getLogFilePath() {
        String sdCardDir = Environment.getExternalStorageDirectory() + File.separator;// SDCard目录
        File fm = new File(sdCardDir, logDir);
        // Returns null only when the directory is missing and cannot be created; the file itself
        // is not created here.
        if (!fm.exists() && !fm.mkdirs()) {
            Log.e("LIB_LOG", "Failed to make LOG directory");
            return null;
        }

        // Hyphens replace colons in the time part so the result works as a file name. Two calls
        // within the same second yield the same path.
        String curTime = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
        String fileName = curTime + ".txt";
        File log = new File(fm, fileName);

        return log.getAbsolutePath();
    }

}
