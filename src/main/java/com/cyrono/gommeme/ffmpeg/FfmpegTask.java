/*
 * FfmpegRunner's worker thread calls run, which blocks that thread until the process's output ends
 * and the process exits. Then the runner posts onFinish.
 */
package com.cyrono.gommeme.ffmpeg;

import java.io.IOException;
import java.io.InputStream;

/**
 * One ffmpeg process. Its merged output is read to the end so that the process cannot block on a
 * full pipe.
 */
public class FfmpegTask {

    private Process process;

    void run(ProcessBuilder builder) {
        try {
            process = builder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A process that fails to start leaves process null; the runner still posts onFinish.
            return;
        }
        InputStream in = process.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            // Output is discarded; the loop only drains the pipe until end of stream.
            while (in.read(buffer) != -1) {
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from onFinish(), once ffmpeg has ended: lets go of the finished process.
     */
    public void release() {
        process = null;
    }
}
