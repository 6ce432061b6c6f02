package com.cyrono.gommeme.ffmpeg;

import java.io.IOException;
import java.io.InputStream;

/**
 * One ffmpeg process. Its merged output is read to the end so that the process cannot block on a
 * full pipe.
 */
public class FfmpegTask {

    private Process process;
    private boolean released;

    void run(ProcessBuilder builder) {
        Process p;
        synchronized (this) {
            if (released) {
                return;
            }
            try {
                p = process = builder.start();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try (InputStream in = p.getInputStream()) {
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
            }
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            // A released process closes its output while it is being read.
        }
    }

    /**
     * Ends the process if it still runs. A task released before its start never runs.
     */
    public synchronized void release() {
        released = true;
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
