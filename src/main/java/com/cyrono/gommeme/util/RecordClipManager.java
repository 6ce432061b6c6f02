/*
 * Manages numbered recording clips in two temp directories: one used when screen is 300 and the
 * other for any other value. Video files are named "N_clip_v" and audio files "N_clip_a". New
 * names take the next index after the highest video clip. Listing, counting and deleting the last
 * clip all sort with clipComparator, so the last array element has the highest index.
 */
package com.cyrono.gommeme.util;

import android.text.TextUtils;

import com.cyrono.gommeme.config.AppConstants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class RecordClipManager {

    /**
     * These paths are copied from AppConstants once, when the singleton is built.
     */
    private String rootDir = AppConstants.rootDir;
    private String tempDir = AppConstants.tempDir;
    private String rootChromakeyDir = AppConstants.rootChromakeyDir;
    private String tempChromakeyDir = AppConstants.tempChromakeyDir;

    private static RecordClipManager instance;

    /**
     * The method is already synchronized, so the inner lock and the second null check add no extra
     * protection.
     */
    public static synchronized RecordClipManager getInstance() {
        if (instance == null) {
            synchronized (RecordClipManager.class) {
                if (instance == null) {
                    instance = new RecordClipManager();
                }
            }
        }
        return instance;
    }

    // Orders clip files by the numeric index before the first underscore
    private Comparator<? super File> clipComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return compareClipFiles(lhs, rhs);
        }

        public int compareClipFiles(File lhs, File rhs) {
            int lhsIdx = parseClipIndex(lhs.getName());
            int rhsIdx = parseClipIndex(rhs.getName());
            // Subtraction stays safe here because indices are small, non-negative numbers taken
            // from file names.
            return lhsIdx - rhsIdx;
        }

        private int parseClipIndex(String fileName) {
            // A name whose text before the first underscore is not a number sorts as index 1.
            int firstIndex = 1;
            try {
                String[] splitted = fileName.split("_");
                firstIndex = Integer.parseInt(splitted[0]);
            } catch (Exception e) {
            }
            return firstIndex;
        }
    };

    private RecordClipManager() {
    }

    public String getRootChromakeyDir() {
        return rootChromakeyDir;
    }

    /**
     * ensureDirectories runs first, so listFiles only returns null if listing itself fails.
     */
    public File createOutputClipFile(boolean video, int screen) {
        ensureDirectories();
        File file;
        File[] found = new File(screen == 300 ? tempDir : tempChromakeyDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("clip_v");
            }
        });
        // Starting at 1 makes the first video "1_clip_v". After sorting, the last file with a
        // digit prefix sets the result. For example, 1_clip_v and 2_clip_v give 3 for a new video,
        // and 2 for a new audio clip. With no videos yet, an audio clip gets index 0.
        int maxIndex = 1;
        if (found != null && found.length > 0) {
            Arrays.sort(found, clipComparator);
            for (File f : found) {
                String[] splitted = f.getName().split("_");
                String first = splitted[0];
                if (TextUtils.isDigitsOnly(first)) {
                    maxIndex = Integer.parseInt(first) + 1;
                }
                Logger.logVerbose("RecordClipManager", "listFiles:" + f.getName());
            }
        }
        // An audio clip takes the index of the latest video clip
        file = new File(screen == 300 ? tempDir : tempChromakeyDir,
                String.format(Locale.getDefault(), video ? "%d_clip_v" : "%d_clip_a", video ? maxIndex : (maxIndex - 1)));
        Logger.logVerbose("RecordClipManager", "createOutputClipFile:" + file.getAbsolutePath());
        return file;
    }

    public File[] listClips(boolean video) {
        // This always lists the screen-300 directory.
        return listClipsInDir(video, 300);
    }

    /**
     * Returns null, not an empty array, when no file matches. Callers test for null.
     */
    public File[] listClipsInDir(boolean video, int screen) {
        ensureDirectories();
        File[] found = new File(screen == 300 ? tempDir : tempChromakeyDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The video flag chooses between the "clip_v" and "clip_a" substrings.
                if (video) {
                    return name.contains("clip_v");
                } else {
                    return name.contains("clip_a");
                }
            }
        });
        if (found != null && found.length > 0) {
            Arrays.sort(found, clipComparator);
            return found;
        } else {
            return null;
        }
    }

    public int countClips(boolean video) {
        File[] clips = listClips(video);
        if (clips != null) {
            return clips.length;
        } else {
            return 0;
        }
    }

    public int countTempClips(boolean video) {
        // Any value other than 300 selects the chromakey temp directory, and 320 is used here.
        File[] files = listClipsInDir(video, 320);
        if (files != null) {
            return files.length;
        }
        return 0;
    }

    public void deleteLastClip() {
        // Deletes the highest-indexed video, then the audio whose prefix equals the video count.
        // That is the same index only when video indices run 1..n with no gaps. For example, three
        // videos 1..3 remove 3_clip_v and 3_clip_a.
        int clipCount = countClips(true);
        if (clipCount > 0) {
            File[] clips = listClips(true);
            File last = clips[clipCount - 1];
            last.delete();
            try {
                clips = listClips(false);
                if (clips != null) {
                    for (File audioFile : clips) {
                        String[] splitted = audioFile.getName().split("_");
                        String first = splitted[0];
                        if (String.valueOf(clipCount).equals(first)) {
                            audioFile.delete();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteLastTempClip() {
        // Does the same pairing as deleteLastClip, but in the chromakey temp directory.
        int clipCount = countTempClips(true);
        if (clipCount > 0) {
            File[] clips = listClipsInDir(true, 320);
            File last = clips[clipCount - 1];
            last.delete();
            try {
                clips = listClipsInDir(false, 320);
                if (clips != null) {
                    for (File audioFile : clips) {
                        String[] splitted = audioFile.getName().split("_");
                        String first = splitted[0];
                        if (String.valueOf(clipCount).equals(first)) {
                            audioFile.delete();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes only the direct entries of the directory. File.delete fails on a subdirectory that
     * still has files in it.
     */
    public void clearTempDir() {
        ensureDirectories();
        File[] files = new File(tempDir).listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void clearTempChromakeyDir() {
        ensureDirectories();
        File[] files = new File(tempChromakeyDir).listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Each of the four directories is created with mkdirs only if it is missing. The result is
     * passed to the no-op logger and not checked.
     */
    public void ensureDirectories() {
        File rootDirFile = new File(rootDir);
        if (!rootDirFile.exists()) {
            Logger.logVerbose("RecordClipManager", "checkDefaultDir rootDir:" + rootDirFile.mkdirs());
        }

        File tempDirFile = new File(tempDir);
        if (!tempDirFile.exists()) {
            Logger.logVerbose("RecordClipManager", "checkDefaultDir tempDir:" + tempDirFile.mkdirs());
        }

        File rootChromakeyDirFile = new File(rootChromakeyDir);
        if (!rootChromakeyDirFile.exists()) {
            Logger.logVerbose("RecordClipManager", "checkDefaultDir rootChromakeyDir:" + rootChromakeyDirFile.mkdirs());
        }

        File tempChromakeyDirFile = new File(tempChromakeyDir);
        if (!tempChromakeyDirFile.exists()) {
            Logger.logVerbose("RecordClipManager", "checkDefaultDir tempChromakeyDir:" + tempChromakeyDirFile.mkdirs());
        }
    }
}
