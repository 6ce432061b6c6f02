package com.cyrono.gommeme.util;

import android.os.SystemClock;

import com.cyrono.gommeme.config.AppConstants;

import java.io.File;

public class FileUtils {

    /**
     * Creates the root directory and any missing parents. A failed mkdirs is ignored.
     */
    public static void createDefaultDirs() {
        File rootFile = new File(AppConstants.rootDir);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * The name is the current time to the second plus the suffix, in the form yyyyMMdd_HHmmss. If
     * that file exists, the method waits 100 ms and calls itself again until the clock reaches a
     * free name.
     */
    public static String createUniqueFilePath(String dir, String suffix) {
        String fileName = TimeUtils.formatDate("yyyyMMdd_HHmmss", System.currentTimeMillis());
        File file = new File(dir, fileName + suffix);
        if (file.exists()) {
            SystemClock.sleep(100);
            return createUniqueFilePath(dir, suffix);
        }
        return file.getAbsolutePath();
    }

    /**
     * A missing file is only logged and never raises an error.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            Logger.logDebug("FileUtils", "delete :" + path + " // " + file.delete());
        } else {
            Logger.logDebug("FileUtils", "delete :" + path + " // exists false");
        }
    }

    public static void deleteFiles(String... paths) {
        for (String path : paths) {
            deleteFile(path);
        }
    }
}
