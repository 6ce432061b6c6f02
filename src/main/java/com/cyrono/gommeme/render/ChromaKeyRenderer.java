/*
 * Drives one chroma-key screen on its own looper thread. It owns the EGL context, the camera, a
 * MediaPlayer for the source clip and, while recording, an H.264 encoder plus an AAC microphone
 * recorder; each segment gets its own pair of clip files. The mode picks the inputs: 310 uses only
 * the source, 320 only the camera, and 300 both. Callers pass the surface lifecycle in order and
 * end with stopLooper. Every frame drawFrame draws goes to the screen and, while a segment is
 * open, to the encoder as well.
 */
package com.cyrono.gommeme.render;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.HandlerRegistry;
import com.cyrono.gommeme.util.RecordClipManager;
import com.cyrono.gommeme.video.render.EglCore;
import com.cyrono.gommeme.video.render.GlUtil;
import com.cyrono.gommeme.video.render.OutputSurface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * The handler of a RenderThread. Its public methods may be called from any thread; each posts
 * its work to the render thread. The screens hear back through HandlerRegistry: 1000 segment
 * started (Long 0, the first frame's time in the segment), 1002 progress (Long, ns recorded in
 * the segment), 1001 segment stopped, 1003 clip removed, 1004 length limit reached, 1005 camera
 * frame (Bitmap; arg1 1 for the palette), 1006 source position (Long, us; arg1 1 for the
 * palette), 1007 not enough free storage, 2000 shut down, 4000 to 4002 the source cannot be
 * played (String).
 */
public class ChromaKeyRenderer extends Handler implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * A segment needs this much free space in the clip folder.
     */
    private static final long MIN_FREE_SPACE = 50L * 1024 * 1024;
    /**
     * Video bit rates by encoding-quality setting.
     */
    private static final int[] BIT_RATES = {8000000, 4000000, 2000000};
    private static final float[] SPEEDS = {0.5f, 1f, 2f};
    /**
     * Encoder frames always have this width; startRecording derives the height from the screen's
     * shape.
     */
    private static final int ENCODER_WIDTH = 720;

    private final RenderThread thread;
    /**
     * Copied from the thread, so every later check reads the same mode.
     */
    private final int mode;

    private EglCore eglCore;
    private OutputSurface displaySurface;
    private int surfaceWidth, surfaceHeight;
    /**
     * Made with the first surface and kept until stopLooper, so the settings outlive the surface.
     */
    com.cyrono.gommeme.video.render.ChromaKeyRenderer gl;
    /**
     * Drawing stays off while this is false; in modes 300 and 320 openCamera sets it once the GL
     * renderer has the camera size.
     */
    private boolean buffersReady;
    private final float[] projection = new float[16];

    private SurfaceTexture cameraTexture;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Turns the camera image upright, and mirrors the front camera, in texture coordinates.
     */
    private final float[] cameraMatrix = new float[16];
    /**
     * The SurfaceTexture's own transform, fetched each frame and combined with cameraMatrix into
     * gl.stMatrix.
     */
    private final float[] textureMatrix = new float[16];

    private SurfaceTexture sourceTexture;
    private MediaPlayer player;
    /**
     * Kept across plays; playSource applies it on every start.
     */
    private float speed = 1f;
    /**
     * Where the source stands at the end of the recorded segments, in ms.
     */
    private int resumePosition;

    /**
     * Non-null only while a segment is open; togglePreview, the completion listener and
     * stopRecording test it to know whether recording is on.
     */
    private Encoder videoEncoder;
    private OutputSurface encoderSurface;
    private int encoderHeight;
    private AudioRecorder audioRecorder;
    /**
     * 0 while the open segment has no drawn frame; drawFrame sets it to the nanoTime of the first
     * one.
     */
    private long segmentStart;
    /**
     * ns from the segment's first frame to its latest drawn frame, also used as the encoder's
     * presentation time.
     */
    private long segmentLength;
    /**
     * Limit in ns for all segments together, set again at each start.
     */
    private long recordLimit;
    /**
     * One entry per recorded segment: its length in ns and the source position it started at.
     */
    private final ArrayList<long[]> segments = new ArrayList<>();

    /**
     * Built on the render thread, whose looper it takes; the thread's fields (context, holder,
     * sizes, source) are read later from there.
     */
    ChromaKeyRenderer(RenderThread thread) {
        super(Looper.myLooper());
        this.thread = thread;
        this.mode = thread.mode;
    }

    /**
     * Posted like the other public calls, so GL, camera and player work all happen on the looper
     * that owns the EGL context.
     */
    public void onSurfaceCreated() {
        post(new Runnable() {
            @Override
            public void run() {
                surfaceCreated();
            }
        });
    }

    /**
     * A width of 0 keeps the last size and only redraws.
     */
    public void onSurfaceChanged(int format, final int width, final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                // Lets callers redraw without a new size, e.g. onSurfaceChanged(0, 0, 0) after a
                // setting change.
                if (width > 0) {
                    surfaceWidth = width;
                    surfaceHeight = height;
                }
                drawFrame();
            }
        });
    }

    /**
     * Waits until the render thread has let go of the surface.
     */
    public void onSurfaceDestroyed() {
        FutureTask<Void> task = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
                surfaceDestroyed();
            }
        }, null);
        // post returns false once the looper is quitting; then there is nothing to wait for.
        if (post(task)) {
            try {
                // Exceptions from the wait are only logged, and the caller goes on either way.
                task.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true starts a segment, false ends it. A segment is sent as 1000 once its first frame is
     * drawn; one that gets no frame leaves no files.
     */
    public void setRecording(final boolean recording) {
        post(new Runnable() {
            @Override
            public void run() {
                if (recording) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    /**
     * Deletes the last segment's clips, steps the source back to where it started, and sends
     * 1003.
     */
    public void undoClip() {
        post(new Runnable() {
            @Override
            public void run() {
                // Mode 300 undoes from RecordClipManager's clip list, the other modes from its
                // temporary list.
                if (mode == 300) {
                    RecordClipManager.getInstance().deleteLastClip();
                } else {
                    RecordClipManager.getInstance().deleteLastTempClip();
                }
                // Example: segments that started at 0 and at 4000 ms; undo drops the second one,
                // and the source seeks back to 4000.
                if (!segments.isEmpty()) {
                    resumePosition = (int) segments.remove(segments.size() - 1)[1];
                    if (player != null) {
                        player.seekTo(resumePosition);
                    }
                }
                // Sent whether or not a segment was removed.
                dispatch(1003, 0, null);
            }
        });
    }

    /**
     * Flips the front-camera setting and reopens the camera by it.
     */
    public void switchCamera() {
        post(new Runnable() {
            @Override
            public void run() {
                // The setting flips even with no camera open, so the next openCamera uses the new
                // facing.
                AppPrefs.setCameraFacingFront(thread.context, !AppPrefs.isCameraFacingFront(thread.context));
                // Reopened only when a camera is open now; otherwise the next surfaceCreated opens
                // the chosen one.
                if (camera != null) {
                    releaseCamera();
                    openCamera();
                }
            }
        });
    }

    /**
     * 0 half, 1 normal, 2 double speed of the source clip.
     */
    public void setSpeed(final int index) {
        post(new Runnable() {
            @Override
            public void run() {
                speed = SPEEDS[index];
                // A playing source is restarted so the new rate applies at once; a paused one gets
                // it at its next start.
                if (player != null && player.isPlaying()) {
                    playSource();
                }
            }
        });
    }

    /**
     * Sends the next camera frame, as the camera delivers it, as 1005.
     */
    public void setPreviewCallback(final boolean palette) {
        post(new Runnable() {
            @Override
            public void run() {
                // With no camera open, no frame comes and no 1005 is sent.
                if (camera == null) {
                    return;
                }
                // Captured for the callback, which turns the NV21 preview bytes into a JPEG at
                // quality 90 and decodes that into a Bitmap.
                final Camera.Size size = previewSize;
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
                                .compressToJpeg(new Rect(0, 0, size.width, size.height), 90, jpeg);
                        dispatch(1005, palette ? 1 : 0, BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()));
                    }
                });
            }
        });
    }

    /**
     * Sends the source's position in microseconds as 1006.
     */
    public void requestFrameTimestamp(final boolean palette) {
        post(new Runnable() {
            @Override
            public void run() {
                // 0 without a source; e.g. 2500 ms is sent as 2,500,000.
                dispatch(1006, palette ? 1 : 0, player != null ? player.getCurrentPosition() * 1000L : 0L);
            }
        });
    }

    /**
     * Ends recording, releases everything, sends 2000 and ends the thread.
     */
    public void stopLooper() {
        post(new Runnable() {
            @Override
            public void run() {
                // Ends any segment and frees the camera and display surface before the textures
                // and EGL context they depend on.
                surfaceDestroyed();
                if (player != null) {
                    player.release();
                }
                if (cameraTexture != null) {
                    cameraTexture.release();
                }
                if (sourceTexture != null) {
                    sourceTexture.release();
                }
                if (eglCore != null) {
                    eglCore.release();
                }
                dispatch(2000, 0, null);
                // quitSafely still delivers messages already due; after that, calls whose post
                // fails do nothing.
                Looper.myLooper().quitSafely();
            }
        });
    }

    /**
     * A change to the GL renderer's settings, run on the render thread.
     */
    interface Change {
        void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl);
    }

    /**
     * Changes nothing: applying it only redraws.
     */
    static final Change NO_CHANGE = new Change() {
        @Override
        public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
        }
    };

    /**
     * Runs the change on the GL renderer, if there is one yet, and redraws.
     */
    void apply(final Change change) {
        post(new Runnable() {
            @Override
            public void run() {
                // Before the first surface there is no GL renderer, and the change is dropped, not
                // kept.
                if (gl != null) {
                    change.apply(gl);
                    drawFrame();
                }
            }
        });
    }

    /**
     * Outside recording, plays the source from where the segments end, or stops it back there.
     */
    void togglePreview() {
        // Ignored without a source, or while a segment is open, since the recording then drives
        // the source.
        if (player == null || videoEncoder != null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            // Stopping rewinds, so previewing never moves the point where the next segment starts.
            player.seekTo(resumePosition);
        } else {
            playSource();
        }
    }

    private void surfaceCreated() {
        // The EGL context and GL renderer outlive window surfaces; a later surface only gets a new
        // display surface and the camera back.
        if (eglCore == null) {
            eglCore = new EglCore();
        }
        displaySurface = new OutputSurface(eglCore, thread.holder.getSurface(), false);
        // Made current at once, because the GL setup below needs a current context.
        displaySurface.makeCurrent();
        if (gl == null) {
            gl = new com.cyrono.gommeme.video.render.ChromaKeyRenderer(thread.context, mode);
            gl.setMetaData(thread.videoWidth, thread.videoHeight, thread.displayWidth, thread.displayHeight, thread.rotation);
            // Modes 300 and 320 also need the camera size before they can draw.
            buffersReady = mode == 310;
            if (mode != 300) {
                // A made clip is a green-screen clip.
                gl.setBackgroundColor(Color.GREEN);
            }
            if (mode != 310) {
                // Each input gets a texture for the GL renderer and a SurfaceTexture on it;
                // passing this as the handler brings frame callbacks to the render thread.
                gl.cameraTexture = GlUtil.createExternalTexture();
                cameraTexture = new SurfaceTexture(gl.cameraTexture);
                cameraTexture.setOnFrameAvailableListener(this, this);
            }
            if (mode != 320) {
                gl.blendTexture = GlUtil.createExternalTexture();
                sourceTexture = new SurfaceTexture(gl.blendTexture);
                sourceTexture.setOnFrameAvailableListener(this, this);
                openSource();
            }
        }
        // Tests cameraTexture, not the mode, so every mode with a camera reopens it on each new
        // surface.
        if (cameraTexture != null) {
            openCamera();
        }
    }

    private void surfaceDestroyed() {
        // The segment is closed while the display surface still exists, and the camera stops
        // before that surface is released.
        stopRecording();
        releaseCamera();
        // Paused and rewound to where the segments end, so the next play or segment starts there.
        if (player != null && player.isPlaying()) {
            player.pause();
            player.seekTo(resumePosition);
        }
        if (displaySurface != null) {
            // Unbound before release, so EGL does not keep a destroyed window surface current.
            eglCore.makeNothingCurrent();
            displaySurface.release();
            displaySurface = null;
        }
    }

    private void openSource() {
        player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so the completion listener does not run
            // for it.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sourceError(4001);
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A source that ends mid-segment closes the segment and reports the limit, so no
                // segment runs past the source's end.
                if (videoEncoder != null) {
                    stopRecording();
                    dispatch(1004, 0, null);
                }
            }
        });
        Surface surface = new Surface(sourceTexture);
        try {
            // Any failure here, from an unreadable Uri to an unsupported format, is reported as
            // 4000.
            player.setDataSource(thread.context, thread.source);
            player.setSurface(surface);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            sourceError(4000);
            return;
        } finally {
            // The local Surface is released on every path, failure included.
            surface.release();
        }
        // A source with sound but no picture has width 0 and nothing to draw.
        if (player.getVideoWidth() == 0) {
            sourceError(4002);
            return;
        }
        // Shows the first frame.
        player.seekTo(0);
    }

    /**
     * 4000: the source does not open, 4001: it fails while playing, 4002: it has no picture.
     */
    private void sourceError(int what) {
        // Released and cleared, so later calls take their no-source paths.
        player.release();
        player = null;
        // The message text is the platform's generic video error string.
        dispatch(what, 0, thread.context.getString(android.R.string.VideoView_error_text_unknown));
    }

    private void playSource() {
        // Playback speed came with API 23; below it the source plays at its own pace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        }
        player.start();
    }

    private void openCamera() {
        boolean front = AppPrefs.isCameraFacingFront(thread.context);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches the setting; the loop stops once one is
        // open.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == front) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // A camera that fails to open, e.g. one in use elsewhere, leaves camera null,
                    // and the check below returns.
                    return;
                }
            }
        }
        // No matching camera: no preview, and in modes 300 and 320 drawing stays off.
        if (camera == null) {
            return;
        }
        // The largest preview size up to 1280x720.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Example: with 1920x1080, 1280x720 and 640x480 offered, 1920x1080 exceeds 921,600
            // pixels, so 1280x720 wins; if none fits, the current size stays.
            if (size.width * size.height <= 1280 * 720 && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        previewSize = best != null ? best : parameters.getPreviewSize();
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // Continuous video focus is used only where the camera lists it.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Marks the preview as feeding video recording.
        parameters.setRecordingHint(true);
        camera.setParameters(parameters);
        try {
            camera.setPreviewTexture(cameraTexture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        camera.startPreview();

        // info.orientation is the clockwise turn that makes the camera image upright, so the
        // upright image samples the buffer turned the other way about the texture's centre.
        Matrix.setIdentityM(cameraMatrix, 0);
        Matrix.translateM(cameraMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(cameraMatrix, 0, info.orientation, 0f, 0f, 1f);
        if (front) {
            Matrix.scaleM(cameraMatrix, 0, -1f, 1f, 1f);
        }
        Matrix.translateM(cameraMatrix, 0, -0.5f, -0.5f, 0f);
        // A 90 or 270 degree turn swaps the sides: a 1280x720 preview is given to the GL renderer
        // as 720x1280.
        boolean turned = info.orientation % 180 != 0;
        gl.setCameraSize(turned ? previewSize.height : previewSize.width, turned ? previewSize.width : previewSize.height);
        // From here on, modes 300 and 320 can draw.
        buffersReady = true;
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Without a display surface there is no context to latch the frame into, so it is skipped.
        if (displaySurface == null) {
            return;
        }
        displaySurface.makeCurrent();
        // updateTexImage needs the texture's context current, hence makeCurrent first.
        surfaceTexture.updateTexImage();
        // Mode 300 draws at the camera's pace; the source frame is picked up by the next draw.
        if (surfaceTexture == cameraTexture || mode == 310) {
            drawFrame();
        }
    }

    /**
     * Draws to the screen and, while recording, to the encoder, then checks the length limit.
     */
    private void drawFrame() {
        if (displaySurface == null || !buffersReady) {
            return;
        }
        if (cameraTexture != null) {
            // Recomputed every frame because the SurfaceTexture's transform can change; the result
            // is the texture transform times cameraMatrix.
            cameraTexture.getTransformMatrix(textureMatrix);
            Matrix.multiplyMM(gl.stMatrix, 0, textureMatrix, 0, cameraMatrix, 0);
        }
        // The screen is always drawn; the encoder copy follows only while a segment is open.
        draw(displaySurface, surfaceWidth, surfaceHeight);
        if (encoderSurface == null) {
            return;
        }
        long now = System.nanoTime();
        // The first drawn frame fixes the segment's start, so 1000 goes out once and the clip's
        // first frame is stamped 0.
        if (segmentStart == 0) {
            segmentStart = now;
            dispatch(1000, 0, 0L);
        }
        segmentLength = now - segmentStart;
        // Stamps count wall time since that first frame, not frames, so a slow draw still keeps
        // the clip's timing.
        encoderSurface.setPresentationTime(segmentLength);
        draw(encoderSurface, ENCODER_WIDTH, encoderHeight);
        // A non-blocking drain after each frame keeps encoded output moving into the muxer.
        videoEncoder.drain(false);
        dispatch(1002, 0, segmentLength);

        // Example: earlier segments of 4 s and 5 s plus 6 s now make 15 s; with a 15 s limit the
        // segment ends here and 1004 is sent.
        long total = segmentLength;
        for (long[] segment : segments) {
            total += segment[0];
        }
        if (total >= recordLimit) {
            stopRecording();
            dispatch(1004, 0, null);
        }
    }

    /**
     * The projection keeps the GL renderer's units square: the shorter side spans -1 to 1.
     */
    private void draw(OutputSurface surface, int width, int height) {
        surface.makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        // Example: 720x1280 gives a ratio of 0.5625, so x spans -0.5625 to 0.5625 while y spans -1
        // to 1.
        float ratio = (float) width / height;
        Matrix.orthoM(projection, 0, -ratio, ratio, -1f, 1f, -1f, 1f);
        gl.draw(projection);
        surface.swapBuffers();
    }

    /**
     * Opens the segment's video and audio clips and starts the source. The limit is the
     * recording-time setting, or the source's length when that is shorter.
     */
    private void startRecording() {
        // One segment at a time, and only while there is a screen to draw from.
        if (videoEncoder != null || displaySurface == null) {
            return;
        }
        RecordClipManager clips = RecordClipManager.getInstance();
        File videoFile = clips.createOutputClipFile(true, mode);
        // The 50 MiB are 52,428,800 bytes; with less space, 1007 is sent and nothing starts.
        if (videoFile.getParentFile().getUsableSpace() < MIN_FREE_SPACE) {
            dispatch(1007, 0, null);
            return;
        }
        // The encoder frame has the screen's shape, its height a multiple of 16.
        encoderHeight = ENCODER_WIDTH * surfaceHeight / surfaceWidth / 16 * 16;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, ENCODER_WIDTH, encoderHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATES[AppPrefs.getEncodingQuality(thread.context)]);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // A key frame every second, at the 30 frames per second requested.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            videoEncoder = new Encoder(format, videoFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The input surface is made after configure and before start, as MediaCodec requires;
        // frames reach the encoder only by drawing into it.
        encoderSurface = new OutputSurface(eglCore, videoEncoder.codec.createInputSurface(), true);
        videoEncoder.codec.start();
        // Named after the video clip, which the muxer has created by now.
        audioRecorder = new AudioRecorder(clips.createOutputClipFile(false, mode));
        audioRecorder.start();

        // 0 means no frame yet; if stopping comes before drawFrame sees one, both clips are
        // deleted.
        segmentStart = 0;
        recordLimit = AppConstants.ConfigSource.getMaxDuration(thread.context);
        if (player != null) {
            // ms to ns: a 10,000 ms source caps a 15 s setting at 10,000,000,000 ns.
            recordLimit = Math.min(recordLimit, player.getDuration() * 1000000L);
            if (player.isPlaying()) {
                player.pause();
            }
            // Each segment plays the source on from where the last one stopped, so the segments
            // follow the source without gaps.
            player.seekTo(resumePosition);
            playSource();
        }
    }

    /**
     * Finishes both clips and sends 1001, or deletes them when no frame was recorded.
     */
    private void stopRecording() {
        if (videoEncoder == null) {
            return;
        }
        // Pausing first lets resumePosition below take the source's position at the moment
        // recording ended.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // finish() joins the audio thread, so the audio clip is complete before the video is
        // closed.
        audioRecorder.finish();
        // Ends input on the surface; drain(true) then waits for the end-of-stream buffer, so the
        // last frames reach the file.
        videoEncoder.codec.signalEndOfInputStream();
        videoEncoder.drain(true);
        videoEncoder.release();
        // Unbound before the encoder surface is released, since drawFrame may have left it
        // current.
        eglCore.makeNothingCurrent();
        encoderSurface.release();
        // No frame drawn: both files go; Encoder.release may already have removed an empty video
        // file.
        if (segmentStart == 0) {
            videoEncoder.file.delete();
            audioRecorder.file.delete();
        } else {
            // The segment keeps the position it started at, for undoClip; resumePosition then
            // moves to where the source paused.
            segments.add(new long[]{segmentLength, resumePosition});
            if (player != null) {
                resumePosition = player.getCurrentPosition();
            }
            dispatch(1001, 0, null);
        }
        // Cleared last, since videoEncoder being null is what marks recording as off everywhere
        // else.
        videoEncoder = null;
        encoderSurface = null;
        audioRecorder = null;
    }

    /**
     * Called on the render thread; obj carries the Long, Bitmap or String each message code needs.
     */
    private static void dispatch(int what, int arg1, Object obj) {
        HandlerRegistry.getInstance().dispatchMessage(Message.obtain(null, what, arg1, 0, obj));
    }

    /**
     * A MediaCodec encoder writing its one track into an mp4 file.
     */
    private static class Encoder {
        final MediaCodec codec;
        final File file;
        private final MediaMuxer muxer;
        /**
         * -1 until the codec reports its output format; release also reads it as the mark that no
         * track was added.
         */
        private int track = -1;

        Encoder(MediaFormat format, File file) throws IOException {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.file = file;
        }

        /**
         * Moves the encoded output into the muxer. With endOfStream it waits for the last buffer.
         */
        void drain(boolean endOfStream) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // Per-frame drains don't wait; while waiting for end of stream, each try waits up
                // to 10 ms.
                int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                    return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    // Every dequeued buffer is given back, written or not.
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /**
         * A file that got no samples is deleted.
         */
        void release() {
            codec.stop();
            codec.release();
            try {
                // stop is called only once a track exists; an IllegalStateException from stop
                // counts as no samples, and the file is deleted.
                if (track >= 0) {
                    muxer.stop();
                }
            } catch (IllegalStateException e) {
                track = -1;
            }
            muxer.release();
            if (track < 0) {
                file.delete();
            }
        }
    }

    /**
     * Records the microphone as AAC into its own mp4 file until finish().
     */
    private static class AudioRecorder extends Thread {
        private static final int SAMPLE_RATE = 44100;
        final File file;
        private volatile boolean finishing;

        AudioRecorder(File file) {
            this.file = file;
        }

        /**
         * Returns once run has queued end of stream, drained it and released the recorder and
         * encoder.
         */
        void finish() {
            finishing = true;
            try {
                join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            // Twice the minimum, so each read can fill an input buffer up to that size.
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            Encoder encoder = null;
            AudioRecord audioRecord = null;
            try {
                encoder = new Encoder(format, file);
                encoder.codec.start();
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                audioRecord.startRecording();
                // Time stamps count the samples read, 2 bytes each.
                long samples = 0;
                boolean ended = false;
                while (!ended) {
                    int index = encoder.codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer buffer = encoder.codec.getInputBuffer(index);
                        // A negative read result is queued as 0 bytes.
                        int read = Math.max(audioRecord.read(buffer, Math.min(buffer.remaining(), bufferSize)), 0);
                        // The flag is read after the read, so the last captured audio goes into
                        // the end-of-stream buffer.
                        ended = finishing;
                        // Example: after 44,100 mono 16-bit samples (88,200 bytes), the next
                        // buffer is stamped 1,000,000 us.
                        encoder.codec.queueInputBuffer(index, 0, read, samples * 1000000 / SAMPLE_RATE, ended ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        samples += read / 2;
                    }
                    // Drained on every pass; once ended, drain waits for the end-of-stream buffer
                    // and the loop exits.
                    encoder.drain(ended);
                }
            } catch (Exception e) {
                // Any failure ends the thread; finally still releases recorder and encoder, so
                // finish() returns.
                e.printStackTrace();
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                if (encoder != null) {
                    encoder.release();
                }
            }
        }
    }
}
