/*
 * Builds small test clips and tones from ffmpeg's lavfi sources, then reads their duration and
 * streams back with ffprobe. Every builder goes through run, which adds common flags, merges the
 * output streams and throws with ffmpeg's log on a non-zero exit. ffmpeg and ffprobe must be on
 * the PATH.
 */
package com.cyrono.gommeme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Real media for the tests, made with Debian's ffmpeg: small clips with a keyframe every second,
 * and their length read back with ffprobe.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /** A 160x120 clip of the given colour and length, with a sine sound track when audio is set. */
    public static File video(File out, double seconds, String color, boolean audio) throws Exception {
        // The colour source runs at 25 frames per second. Together with -g 25 this gives one
        // keyframe per second: a 2-second clip has 50 frames, with keyframes at frames 0 and 25.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "color=c=" + color + ":s=160x120:r=25:d=" + seconds));
        if (audio) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-g", "25", "-pix_fmt", "yuv420p"));
        if (audio) {
            // -shortest stops at the shorter stream, so AAC padding cannot make the file longer
            // than its video.
            args.addAll(Arrays.asList("-c:a", "aac", "-shortest"));
        }
        args.add(out.getAbsolutePath());
        return run(out, args);
    }

    /** An mp3 tone of the given length. */
    public static File mp3(File out, double seconds) throws Exception {
        return run(out, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds, "-c:a", "libmp3lame", out.getAbsolutePath()));
    }

    /** A sound-only AAC mp4 (a tone) of the given length; the name must end in .mp4 or .m4a. */
    public static File aac(File out, double seconds) throws Exception {
        // ffmpeg picks the container from the file extension, which is why the name must end in
        // .mp4 or .m4a.
        return run(out, Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac", out.getAbsolutePath()));
    }

    /** The length of a media file in seconds, as ffprobe reads it. */
    public static double duration(File file) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.getAbsolutePath()).start();
        // Stdout is read to the end before waitFor, so a full pipe cannot stall ffprobe. csv=p=0
        // prints just the number, such as 2.000000. If ffprobe prints nothing, parseDouble throws.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return Double.parseDouble(out);
    }

    /** Whether ffprobe finds a sound track in a media file. */
    public static boolean hasAudio(File file) throws Exception {
        // Only audio streams are selected, and each prints the line "audio". A file without sound
        // yields empty output.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_type", "-of", "csv=p=0", file.getAbsolutePath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out.contains("audio");
    }

    private static File run(File out, List<String> args) throws Exception {
        // out must name a parent directory, which is created if it is missing.
        out.getParentFile().mkdirs();
        // -nostdin keeps ffmpeg from reading the test's input. -y lets it overwrite a file that
        // already exists, such as the empty one File.createTempFile makes.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
        cmd.addAll(args);
        // Stderr is merged into the log, so the exception carries ffmpeg's own error text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + log);
        }
        return out;
    }
}
