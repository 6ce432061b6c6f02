/*
 * Builds the command as ffmpeg, -nostdin and then the caller's arguments. It returns an FfmpegTask
 * at once, while the run happens later on a new thread. Both callbacks come back through a
 * main-looper Handler.
 */
package com.cyrono.gommeme.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg program on the path with the given arguments on a worker thread.
 */
public class FfmpegRunner {

    public static FfmpegTask execute(Context context, String[] args, final FfmpegCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final FfmpegTask task = new FfmpegTask();
        // -nostdin keeps ffmpeg from reading standard input, which nothing here writes to.
        final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(args));

        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Standard error is merged into standard output, so FfmpegTask has a single stream
                // to empty.
                task.run(new ProcessBuilder(command).redirectErrorStream(true));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinish();
                    }
                });
            }
        });
        // The worker starts only inside this posted task, after onStart has returned, so onStart
        // always comes before onFinish.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                worker.start();
            }
        });
        return task;
    }
}
