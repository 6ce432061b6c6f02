/*
 * Shares a file as video/mp4 through the system chooser. It first sends a plain file Uri, and if
 * that throws, it retries with a FileProvider content Uri. getFileUri decides which Uri is used
 * based on the API level and a flag.
 */
package com.cyrono.gommeme.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class ShareUtils {

    public static void shareFile(Context context, File editedFile) {
        if (editedFile != null) {
            try {
                shareFileWithUri(context, false, editedFile);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    shareFileWithUri(context, true, editedFile);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private static void shareFileWithUri(Context context, boolean useFileProvider, File editedFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // setFlags replaces any earlier flags, and then write permission is added to the read
        // permission.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(context, editedFile, useFileProvider));
        shareIntent.setType("video/mp4");
        context.startActivity(Intent.createChooser(shareIntent, "SHARE"));
    }

    public static Uri getProviderUri(Context context, File editedFile) {
        return getFileUri(context, editedFile, true);
    }

    public static Uri getFileUri(Context context, File outputFile, boolean allowFileProvider) {
        Uri uri;
        // Below N the flag is ignored and a file Uri is always returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (allowFileProvider) {
                // FileProvider throws unless a provider is registered under this authority and its
                // paths cover the file.
                uri = FileProvider.getUriForFile(context, "com.cyrono.gommeme.provider", outputFile);
            } else {
                uri = Uri.fromFile(outputFile);
            }
        } else {
            uri = Uri.fromFile(outputFile);
        }
        return uri;
    }
}
