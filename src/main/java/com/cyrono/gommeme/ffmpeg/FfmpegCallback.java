/*
 * Lets a screen react around one ffmpeg run started by FfmpegRunner.
 */
package com.cyrono.gommeme.ffmpeg;

/**
 * Both methods are called on the main thread: onStart before ffmpeg runs, onFinish after it has
 * ended, whatever its exit code.
 */
public interface FfmpegCallback {

    void onStart();

    void onFinish();
}
