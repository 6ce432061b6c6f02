/*
 * All paths are built once, when the class loads, from the external storage root. Many names hold
 * the same string, so every screen using any alias reads and writes one folder. The root holds
 * finished videos, ChromaKey holds made keys and Template holds templates. Two hidden work folders
 * keep recording clips apart by screen. ConfigSource turns the chosen recording-time item into the
 * limit that ChromaKeyRenderer checks against its summed segment lengths.
 */
package com.cyrono.gommeme.config;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.AppPrefs;

/**
 * The app's folders under external storage, the permissions it needs, and the recording limit.
 */
public class AppConstants {

    /**
     * Finished videos: My Projects lists them, the editor exports into it.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ChromaMeme";
    /**
     * Aliases of rootDir: the same string under each name.
     */
    public static final String SAVE_DIR_PATH = rootDir;
    public static final String PROJECT_DIR = rootDir;
    public static final String OUTPUT_DIR = rootDir;
    public static final String exportDir = rootDir;
    public static final String tempExportDir = rootDir;

    /**
     * Made chroma keys.
     */
    public static final String rootChromakeyDir = rootDir + "/ChromaKey";
    public static final String VIDEO_DIR = rootChromakeyDir;
    public static final String videoDir = rootChromakeyDir;

    /**
     * The bundled templates, copied there at start.
     */
    public static final String chromaKeyDir = rootDir + "/Template";
    public static final String CHROMAKEY_DIR = chromaKeyDir;

    /**
     * Recording clips of the mix screen and the editor's work files.
     */
    public static final String tempDir = rootDir + "/.temp";
    public static final String TEMP_DIR = tempDir;

    /**
     * Recording clips of the chroma-key makers and their joins' work files (each maker empties it
     * when it starts); the recording screen's join lands there too.
     */
    public static final String tempChromakeyDir = rootDir + "/.temp_chromakey";
    public static final String tempDirectory = tempChromakeyDir;
    public static final String outputDir = tempChromakeyDir;

    /**
     * Requested together: camera and microphone for recording, storage for the folders above.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static class ConfigSource {

        /**
         * The recording limit in nanoseconds. The chosen encoding_time item holds its number of
         * seconds as its only digits, so "15 sec" gives 15,000,000,000.
         */
        public static long getMaxDuration(Context context) {
            // AppPrefs.getEncodingTime gives the index of the chosen item in the encoding_time
            // array.
            String item = context.getResources().getStringArray(R.array.encoding_time)[AppPrefs.getEncodingTime(context)];
            // Every run of non-digits is removed; an item with no digits at all makes parseLong
            // throw NumberFormatException.
            long seconds = Long.parseLong(item.replaceAll("\\D+", ""));
            // Seconds to nanoseconds, the unit of System.nanoTime that the recorder measures
            // segments in.
            return seconds * 1000000000L;
        }
    }
}
