// Stand-in for the unserved mp4 composer library: hands the work to the ffmpeg program (Debian's package) and reports on the main thread.
package com.daasuu.mp4compose.composer;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mp4compose library transcodes on the device through MediaCodec. This stub instead needs the
 * ffprobe and ffmpeg programs installed where the tests run.
 */
public class Mp4Composer {

    /** Called on the main thread. */
    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onFailed(Exception exception);
    }

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String src;
    private final String dst;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String filter;
    private Listener listener;
    private float timeScale = 1f;

    public Mp4Composer(String src, String dst) {
        this.src = src;
        this.dst = dst;
    }

    /** An ffmpeg video filter, or null for none. */
    public Mp4Composer filter(String filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Speed factor: 2 plays twice as fast (picture and sound), 0.5 half as fast. */
    public Mp4Composer timeScale(float timeScale) {
        this.timeScale = timeScale;
        return this;
    }

    /** Starts the work on a worker thread. */
    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }).start();
        return this;
    }

    private void compose() {
        try {
            // Stream types and duration of the source, one "key=value" per line.
            boolean audio = false;
            double duration = 0;
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration:stream=codec_type", "-of", "default=nw=1", src).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.equals("codec_type=audio")) {
                    audio = true;
                } else if (line.startsWith("duration=") && !line.endsWith("N/A")) {
                    duration = Double.parseDouble(line.substring(9));
                }
            }
            probe.waitFor();

            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-i", src));
            List<String> video = new ArrayList<>();
            if (filter != null) {
                video.add(filter);
            }
            if (timeScale != 1f) {
                video.add("setpts=PTS/" + timeScale);
                if (audio) {
                    command.addAll(Arrays.asList("-af", "atempo=" + timeScale));
                }
            }
            if (!video.isEmpty()) {
                command.addAll(Arrays.asList("-vf", TextUtils.join(",", video)));
            }
            // Colour filters may leave RGB frames; players want 4:2:0.
            command.addAll(Arrays.asList("-pix_fmt", "yuv420p", dst));

            // ffmpeg's status lines end in '\r', which readLine also splits on.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final double total = duration / timeScale;
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher time = TIME.matcher(line);
                if (total > 0 && time.find()) {
                    final double done = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                            + Double.parseDouble(time.group(3));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(Math.min(1, done / total));
                        }
                    });
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg exited with " + process.exitValue());
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompleted();
                }
            });
        } catch (final Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(e);
                }
            });
        }
    }

    private void post(Runnable runnable) {
        if (listener != null) {
            handler.post(runnable);
        }
    }
}
