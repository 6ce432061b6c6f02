/*
 * Helpers that act as the render handler for the recording screen's tests. source builds a real
 * clip and registers its metadata with the shadow retriever. segment puts a segment's two files
 * where RecordClipManager expects them, then sends the three messages that follow. send delivers
 * one message through the shared HandlerRegistry and runs the main looper. close tears a screen
 * down and checks that the named thread reports 2000 and stops.
 */
package com.cyrono.gommeme.render;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cyrono.gommeme.TestMedia;
import com.cyrono.gommeme.util.HandlerRegistry;
import com.cyrono.gommeme.util.RecordClipManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plays the render handler's part for the recording screens' tests, where GL, the camera and the
 * encoders don't run: a segment's two clip files where RecordClipManager names them, and the
 * handler's messages through HandlerRegistry.
 */
public final class RenderTests {

    private RenderTests() {
    }

    /** A real 160x120 clip for a screen's data, its metadata registered with its real values. */
    public static Uri source(File file, double seconds) throws Exception {
        TestMedia.video(file, seconds, "green", true);
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        // The length in milliseconds, rounded: 8.02 s gives 8020.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(TestMedia.duration(file) * 1000)));
        return uri;
    }

    /** One recorded segment of the screen's mode: its video and audio clips, then 1000, 1002, 1001. */
    public static void segment(int mode, double seconds) throws Exception {
        RecordClipManager clips = RecordClipManager.getInstance();
        // Each file is generated in a temp file, then moved to the name the manager hands out.
        // true takes the video file and false the audio one.
        move(TestMedia.video(File.createTempFile("clip", ".mp4"), seconds, "green", false), clips.createOutputClipFile(true, mode));
        move(TestMedia.aac(File.createTempFile("clip", ".m4a"), seconds), clips.createOutputClipFile(false, mode));
        send(1000, 0L);
        // The payload is the length in nanoseconds: 2 s gives 2000000000. The cast drops any
        // fraction of a nanosecond.
        send(1002, (long) (seconds * 1e9));
        send(1001, null);
    }

    /** Sends a message as the render handler does and lets the screen handle it. */
    public static void send(int what, Object obj) {
        // The message has no target handler, so it reaches the screen only through the registry's
        // dispatch.
        HandlerRegistry.getInstance().dispatchMessage(Message.obtain(null, what, obj));
        // Handlers may post work of their own, so the main looper runs before returning.
        ShadowLooper.idleMainLooper();
    }

    /** Closes the screen: its running render thread sends 2000 and ends. */
    public static void close(ActivityController<? extends Activity> screen, String thread) {
        // The thread must be alive before closing, or the later check that it has ended would
        // prove nothing.
        assertTrue(running(thread));
        List<Integer> got = new ArrayList<>();
        Handler listener = new Handler(Looper.getMainLooper(), msg -> got.add(msg.what));
        HandlerRegistry.getInstance().addHandler(listener);
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        HandlerRegistry.getInstance().removeHandler(listener);
        // Exactly one message, 2000, must arrive during teardown.
        assertEquals(List.of(2000), got);
        // Checked right after idling with no wait, so teardown must already have ended the thread.
        assertFalse(running(thread));
    }

    private static boolean running(String name) {
        // Matches any live thread with that name, so a second open screen would keep this true.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(name));
    }

    private static void move(File from, File to) throws Exception {
        // Overwrites any leftover file at the target, and no temp file stays behind.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
