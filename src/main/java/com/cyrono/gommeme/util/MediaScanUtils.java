/*
 * Tells the media scanner about a file. It can also remove rows from the external video MediaStore
 * table, either through a selection of your own or by matching file paths.
 */
package com.cyrono.gommeme.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class MediaScanUtils {

    public static void scanFile(Context context, File file) {
        // From KitKat on, a single file is scanned through a scan-file broadcast. Older releases
        // are sent a media-mounted broadcast that carries the file Uri instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } else {
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
        }
    }

    public static void deleteMediaRows(Context context, String selection, String[] selectionArgs) {
        // The number of rows removed is passed to the logger, and the logger does nothing with it.
        int deletedRows = context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                selection,
                selectionArgs);
        Logger.logVerbose("MediaStoreUtils", "deleted : " + deletedRows);
    }

    public static void deleteMediaByPaths(Context context, String... paths) {
        // The selection ORs one DATA = ? clause per path. For example, two paths give "_data = ?
        // OR _data = ?" and the two strings are bound in order.
        String selection = "";
        String[] selectionArgs = new String[paths.length];
        for (int i = 0; i < paths.length; i ++) {
            String filePath = paths[i];
            selection += MediaStore.Video.Media.DATA + " = ?";
            if (i < (paths.length - 1)) {
                selection += " OR ";
            }
            selectionArgs[i] = filePath;
        }
        deleteMediaRows(context, selection, selectionArgs);
    }

}
