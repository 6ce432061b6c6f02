/*
 * Runs a full-screen camera screen that records chroma-key clips and then joins them into one MP4
 * for the player. onCreate clears the temporary clip folder, builds the views, starts a
 * RenderThread drawing onto the surface view and registers a handler; the render side reports back
 * through handleMessage with numeric codes that drive the record button, preview bitmaps and the
 * merge step. Two key-colour tools talk to the same render thread: the pipette shows a still frame
 * and keys the touched pixel, and the palette offers Palette swatches plus a seek bar that sets
 * the colour threshold. mergeAndPreview appends every clip's video and audio tracks with mp4parser
 * on a background task and opens PlayerActivity on the result.
 */
package com.cyrono.gommeme.main.make;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.coremedia.iso.boxes.Container;
import com.cyrono.gommeme.GomMemeApplication;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.image.ImageLoader;
import com.cyrono.gommeme.render.ChromaKeyRenderer;
import com.cyrono.gommeme.render.RenderThread;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.loading.ProgressDialog;
import com.cyrono.gommeme.main.makeguide.MakeGuideDialog;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.FileUtils;
import com.cyrono.gommeme.util.HandlerRegistry;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.MediaScanUtils;
import com.cyrono.gommeme.util.RecordClipManager;
import com.cyrono.gommeme.util.ToastHelper;
import com.cyrono.gommeme.util.WeakCallbackHandler;
import com.cyrono.gommeme.views.CircleImageView;
import com.cyrono.gommeme.views.GestureSurfView;
import com.cyrono.gommeme.views.RecordButton;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * CHROMA KEY - 카메라액티비티 : 카메라 메이커
 */
public class CMFromCameraActivity extends AppCompatActivity implements Handler.Callback, SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Whether clips are being recorded; toggleRecording flips it, enterRecordingMode and
     * exitRecordingMode set it, and onBackPressed and updateRecordButtons read it.
     */
    private boolean recording = false;

    /**
     * Camera preview surface; its holder callbacks forward the surface lifecycle to the renderer,
     * and it receives the render thread once that thread is ready.
     */
    private GestureSurfView surfaceView;
    /**
     * Shows a still preview frame in pipette mode; touches on it are mapped back to bitmap pixels
     * by pipetteTouchListener.
     */
    private ImageView pipetteTouchView;

    /**
     * Holds the main controls; setFunctionMode hides it while functionLayout is shown and shows it
     * again for any mode other than 0 or 1.
     */
    private View defaultLayout;
    private ImageButton pipetteButton;
    private ImageButton paletteButton;

    private ImageButton cameraSwitchButton;
    private RecordButton recordButton;
    private ImageButton clipRemoverButton;
    private ImageButton nextStepButton;

    /**
     * Panel for the pipette or palette tool; while it is visible, back closes it through
     * cancelFunction instead of leaving the screen.
     */
    private View functionLayout;
    private View paletteLayout;
    private View eraserPanel;
    /**
     * Sets the colour threshold sent to the renderer together with selectedColor; it stays
     * disabled until at least one swatch is checked in selectSwatch.
     */
    private SeekBar eraserSeekBar;
    /**
     * Each swatch circle is filled by showPalette with one Palette colour and toggled by
     * selectSwatch; positions 0 to 5 there map to vibrant, light vibrant, dark vibrant, muted,
     * light muted and dark muted.
     */
    private CircleImageView vibrantSwatch;
    private CircleImageView vibrantLightSwatch;
    private CircleImageView vibrantDarkSwatch;
    private CircleImageView mutedSwatch;
    private CircleImageView mutedLightSwatch;
    private CircleImageView mutedDarkSwatch;
    private ImageButton finishButton;
    private ImageView functionImage;
    private ImageButton functionFinishButton;
    private ImageButton saveButton;

    private ToastHelper toaster = new ToastHelper();

    /**
     * Thread running the ChromaKeyRenderer; null before initRenderer and after
     * releaseRenderThread. Calls that go through getHandler check for a null handler first, since
     * the thread may not have one.
     */
    private RenderThread renderThread;
    /**
     * Registered with HandlerRegistry in onCreate and removed in onDestroy; messages it receives
     * are delivered to handleMessage.
     */
    private WeakCallbackHandler<CMFromCameraActivity> weakHandler = new WeakCallbackHandler<>(this);

    /**
     * Whether pipette preview frames are flipped; starts from the saved front-facing preference
     * and is inverted on each successful camera switch.
     */
    private boolean mirrored = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_cmfromcamera);

        // Temporary clips from an earlier session are removed before initViews runs
        // updateRecordButtons, so the clip remover and next buttons start from an empty clip
        // count.
        RecordClipManager.getInstance().clearTempChromakeyDir();
        initViews();
        // initRenderer needs surfaceView and recordButton from initViews, so this order must stay.
        initRenderer();
        HandlerRegistry.getInstance().addHandler(weakHandler);
        showTutorial();

        // Read after the renderer starts; switchCamera flips this value from here on.
        mirrored = AppPrefs.isCameraFacingFront(GomMemeApplication.getAppContext());
    }

    private void showTutorial() {
        // The guide is shown only when the saved preference asks for it; its two pages point at
        // the pipette and palette buttons.
        boolean shouldShowTutorial = AppPrefs.shouldShowMakeGuide(getApplicationContext());
        if (shouldShowTutorial) {
            MakeGuideDialog makeGuideDialog = new MakeGuideDialog();

            makeGuideDialog.addPage(pipetteButton, getString(R.string.tutorial_make_step1));
            makeGuideDialog.addPage(paletteButton, getString(R.string.tutorial_make_step2));
            makeGuideDialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The immersive flags are applied again on every focus change, gained or lost, so
        // full-screen mode comes back after dialogs or other windows take focus.
        getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
    }

    @Override
    public void onBackPressed() {
        // 패널이 노출되어 있는 경우는 패널 숨기기
        if (functionLayout.getVisibility() == View.VISIBLE) {
            cancelFunction();
            return;
        }

        // 녹화 중에는 백버튼을 받지 않는다
        if (recording) {
            return;
        }

        // With at least one temporary clip the user must confirm, because confirming deletes the
        // clips; with none the screen just closes.
        if (RecordClipManager.getInstance().countTempClips(true) > 0) {
            // 녹화된 클립이 있는 경우 종료여부 재확인
            confirmFinish();
        } else {
            // 녹화가 없는 경우 종료
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logDebug("CMFromCameraActivity", "onDestroy");
        // releaseRenderThread stops the renderer's looper and blocks until the thread ends.
        HandlerRegistry.getInstance().removeHandler(weakHandler);
        releaseRenderThread();
    }

    protected void initViews() {
        // SURFACEVIEW
        surfaceView = (GestureSurfView) findViewById(R.id.surfaceview);
        surfaceView.getHolder().addCallback(this);

        // 스포이드 터치 뷰
        pipetteTouchView = (ImageView) findViewById(R.id.img_pipette_touch);
        pipetteTouchView.setOnTouchListener(pipetteTouchListener);

        // 기본 레이아웃
        defaultLayout = findViewById(R.id.view_default_layout);
        pipetteButton = (ImageButton) findViewById(R.id.btn_function_pipette);
        paletteButton = (ImageButton) findViewById(R.id.btn_function_palette);
        vibrantSwatch = (CircleImageView) findViewById(R.id.circle_vibrant);
        vibrantLightSwatch = (CircleImageView) findViewById(R.id.circle_vibrant_light);
        vibrantDarkSwatch = (CircleImageView) findViewById(R.id.circle_vibrant_dark);
        mutedSwatch = (CircleImageView) findViewById(R.id.circle_muted);
        mutedLightSwatch = (CircleImageView) findViewById(R.id.circle_muted_light);
        mutedDarkSwatch = (CircleImageView) findViewById(R.id.circle_muted_dark);
        // Two density-independent pixels converted to screen pixels, used as the ring width of all
        // six swatches.
        int borderWidth = DisplayUtils.dpToPx(getApplicationContext(), 2.0f);
        vibrantSwatch.setBorderWidth(borderWidth);
        vibrantLightSwatch.setBorderWidth(borderWidth);
        vibrantDarkSwatch.setBorderWidth(borderWidth);
        mutedSwatch.setBorderWidth(borderWidth);
        mutedLightSwatch.setBorderWidth(borderWidth);
        mutedDarkSwatch.setBorderWidth(borderWidth);

        //eraser seekbar
        eraserSeekBar = (SeekBar) findViewById(R.id.seekbar_function_eraser);
        // Enabled again only in selectSwatch, once some swatch is checked and accepted by the
        // renderer.
        eraserSeekBar.setEnabled(false);

        cameraSwitchButton = (ImageButton) findViewById(R.id.btn_camera_switch);
        recordButton = (RecordButton) findViewById(R.id.btn_record_toggle);
        clipRemoverButton = (ImageButton) findViewById(R.id.btn_record_clip_remover);
        nextStepButton = (ImageButton) findViewById(R.id.btn_record_next_step);

        pipetteButton.setOnClickListener(this);
        paletteButton.setOnClickListener(this);
        vibrantSwatch.setOnClickListener(this);
        vibrantLightSwatch.setOnClickListener(this);
        vibrantDarkSwatch.setOnClickListener(this);
        mutedSwatch.setOnClickListener(this);
        mutedLightSwatch.setOnClickListener(this);
        mutedDarkSwatch.setOnClickListener(this);
        cameraSwitchButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        clipRemoverButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        eraserSeekBar.setOnSeekBarChangeListener(this);

        recordButton.setType(0);

        // 하위 레이아웃
        functionLayout = findViewById(R.id.view_function_layout);
        paletteLayout = findViewById(R.id.view_function_palette);
        eraserPanel = findViewById(R.id.view_function_eraser);
        functionFinishButton = (ImageButton) findViewById(R.id.btn_function_finish);
        functionImage = (ImageView) findViewById(R.id.img_function);
        saveButton = (ImageButton) findViewById(R.id.btn_function_save);
        functionFinishButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Start in the default layout with no tool panel and no pipette still frame.
        defaultLayout.setVisibility(View.VISIBLE);
        functionLayout.setVisibility(View.GONE);
        pipetteTouchView.setVisibility(View.GONE);

        finishButton = (ImageButton) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);

        // Sets the clip remover, next and camera buttons from the current clip count and recording
        // flag.
        updateRecordButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Recording stops whenever the screen leaves the foreground and the controls return to
        // their idle state.
        exitRecordingMode();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void initRenderer() {
        int width, height;

        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        // getRealSize includes the system bar areas; on platforms without that method the
        // NoSuchMethodError falls back to getSize, which may report a smaller area.
        try {
            display.getRealSize(displaySize);

            width = displaySize.x;
            height = displaySize.y;
        } catch (NoSuchMethodError e) {
            display.getSize(displaySize);

            width = displaySize.x;
            height = displaySize.y;
        }

        // The render thread is created only once, so a second call only refreshes the record
        // button's maximum duration.
        if (renderThread == null) {
            // The value 320 is also passed to listClipsInDir when clips are merged, so both sides
            // use the same value.
            renderThread = new RenderThread(this, surfaceView.getHolder(), null, 320);
            renderThread.setDimensions(0, 0, width, height, -1);
            renderThread.setName("CHROMAKEY_MAKE_FROM_CAMERA");
            renderThread.start();
            // Blocks the UI thread until the render thread reports ready, before the surface view
            // is given the thread.
            renderThread.waitUntilReady();

            surfaceView.setRenderThread(renderThread);
        }

        if (recordButton != null) {
            // The record button is given the configured maximum recording duration.
            recordButton.setMaxDuration(AppConstants.ConfigSource.getMaxDuration(getApplicationContext()));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.logVerbose("CMFromCameraActivity", "surfaceCreated");

        // Surface creation is forwarded to the renderer only when the thread and its handler
        // exist.
        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                handler.onSurfaceCreated();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.logInfo("CMFromCameraActivity", "surfaceChanged");

        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                // Surface format and size changes are passed on unchanged to the renderer.
                handler.onSurfaceChanged(format, width, height);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.logDebug("CMFromCameraActivity", "surfaceDestroyed");

        // Recording is stopped before the renderer learns that its surface is gone.
        exitRecordingMode();
        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                handler.onSurfaceDestroyed();
            }
        }
    }

    private void toggleRecording() {
        // The button stays disabled until the renderer's start message reaches
        // updateRecordButtons; on stop, exitRecordingMode enables it again at once.
        recordButton.setEnabled(false);

        recording = !recording;

        if (recording) {
            enterRecordingMode();
        } else {
            exitRecordingMode();
        }
    }

    private void enterRecordingMode() {
        recording = true;

        // Controls that must not be used mid-recording are hidden; the record button itself stays
        // so the user can stop.
        clipRemoverButton.setVisibility(View.GONE);
        nextStepButton.setVisibility(View.INVISIBLE);
        cameraSwitchButton.setVisibility(View.INVISIBLE);
        pipetteButton.setVisibility(View.INVISIBLE);
        paletteButton.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.INVISIBLE);

        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                handler.setRecording(true);
            }
        }
    }

    private void exitRecordingMode() {
        // Only the pipette, palette and finish buttons come back here; the clip remover, next and
        // camera switch buttons return through updateRecordButtons when the stop message arrives.
        recording = false;

        pipetteButton.setVisibility(View.VISIBLE);
        paletteButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        recordButton.setEnabled(true);

        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                handler.setRecording(false);
            }
        }
    }

    private void updateRecordButtons() {
        recordButton.setEnabled(true);
        // The button's look follows the recording flag, and the clip buttons are refreshed only
        // while not recording.
        recordButton.setRecordingEnabled(recording);

        if (!recording) {
            // For example, with 0 clips the remover is gone and next is shown but disabled; with 2
            // clips both are visible and next is enabled.
            int clipCount = RecordClipManager.getInstance().countTempClips(true);

            clipRemoverButton.setVisibility(clipCount <= 0 ? View.GONE : View.VISIBLE);
            nextStepButton.setVisibility(View.VISIBLE);
            nextStepButton.setEnabled(clipCount > 0);
            cameraSwitchButton.setVisibility(View.VISIBLE);

            finishButton.setVisibility(View.VISIBLE);
        }
    }

    private void switchCamera() {
        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                // mirrored flips only when a handler exists to switch the camera, so it stays in
                // step with the camera actually in use.
                mirrored = !mirrored;
                handler.switchCamera();
            }
        }
    }

    private void confirmClipDelete() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(0, R.string.last_clip_delete_alert, R.string.ok, R.string.cancel);
        confirmDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button removes a clip; the renderer then sends message 1003,
                // which undoes the last segment on the record button.
                if (which == DialogInterface.BUTTON_POSITIVE && renderThread != null) {
                    ChromaKeyRenderer handler = renderThread.getHandler();
                    if (handler != null) {
                        handler.undoClip();
                    }
                }
            }
        });
        confirmDialog.show(getSupportFragmentManager(), null);
    }

    @SuppressLint("StaticFieldLeak")
    private void mergeAndPreview() {
        Logger.logVerbose("CMFromCameraActivity", "nextStepVideo");

        // Shows a progress dialog in onPreExecute, merges on a worker thread in doInBackground,
        // and handles the path or null on the UI thread in onPostExecute.
        AsyncTask<Void, Integer, String> mergeTask = new AsyncTask<Void, Integer, String>() {
            ProgressDialog progressDialog;

            @Override
            protected String doInBackground(Void... params) {
                return mergeClips(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = ProgressDialog.newInstance(R.string.make_chromakey_processing);
                progressDialog.show(getSupportFragmentManager(), null);
            }

            protected String mergeClips(Void... params) {
                // Waits half a second on the worker thread before listing the clips.
                SystemClock.sleep(500);

                // The joined movie goes to a new uniquely named .mp4 path in the chroma key root
                // folder.
                File outputFile = new File(FileUtils.createUniqueFilePath(RecordClipManager.getInstance().getRootChromakeyDir(), ".mp4"));
                File[] sourceClips = RecordClipManager.getInstance().listClipsInDir(true, 320);
                // When there are no clips, nothing is merged and the method goes straight to the
                // check on the output file.
                if (sourceClips != null && sourceClips.length > 0) {
                    try {
                        List<Movie> clips = new ArrayList<>();
                        List<Track> videoTracks = new LinkedList<>();
                        List<Track> audioTracks = new LinkedList<>();
                        // Running totals in seconds: each sample duration is divided by its
                        // track's timescale, e.g. 30 samples of 3000 at timescale 90000 add 1.0
                        // second.
                        double audioLength[] = {0};
                        double videoLength[] = {0};
                        // Every clip is parsed before any track is split, in the order
                        // listClipsInDir returned them.
                        for (int i = 0; i < sourceClips.length; i++) {
                            Movie movie = MovieCreator.build(sourceClips[i].getAbsolutePath());
                            clips.add(movie);
                        }
                        // Split the clips into video and audio tracks
                        for (Movie m : clips) {
                            for (Track t : m.getTracks()) {
                                // MP4 handler types: video tracks report "vide" and sound tracks
                                // report "soun"; tracks of other types are left out.
                                if (t.getHandler().equals("vide")) {
                                    for (long len : t.getSampleDurations())
                                    {
                                        videoLength[0] += ((double) len / (double) t.getTrackMetaData().getTimescale());
                                    }
                                    videoTracks.add(t);
                                }
                                if (t.getHandler().equals("soun")) {
                                    for (long len : t.getSampleDurations())
                                    {
                                        audioLength[0] += ((double) len / (double) t.getTrackMetaData().getTimescale());
                                    }
                                    audioTracks.add(t);
                                }
                            }
                        }

                        Movie video = new Movie();
                        File videoOutFile = new File(AppConstants.outputDir, "concat_video");
                        // The join files of an earlier run are removed first, so that neither
                        // their old tail nor their old sound gets into this one.
                        videoOutFile.delete();
                        if (videoTracks.size() > 0) {
                            // AppendTrack joins the video tracks end to end in clip order, and the
                            // result is written to the intermediate video file.
                            video.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                            Container out = new DefaultMp4Builder().build(video);
                            // The channel is closed in the finally block even if writing the
                            // container fails.
                            FileChannel outFileChannel = new RandomAccessFile(videoOutFile, "rw").getChannel();
                            try {
                                out.writeContainer(outFileChannel);
                            } finally {
                                outFileChannel.close();
                            }
                        }

                        Movie audio = new Movie();
                        File audioOutFile = new File(AppConstants.outputDir, "concat_audio");
                        audioOutFile.delete();
                        if (audioTracks.size() > 0) {
                            // Sound tracks are joined the same way into a separate intermediate
                            // audio file.
                            audio.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                            Container out = new DefaultMp4Builder().build(audio);
                            FileChannel outFileChannel = new RandomAccessFile(audioOutFile, "rw").getChannel();
                            try {
                                out.writeContainer(outFileChannel);
                            } finally {
                                outFileChannel.close();
                            }
                        }

                        // The final movie is built only when joined video exists; joined sound is
                        // added to it only when the audio file exists as well.
                        if (videoOutFile.exists()) {
                            Movie finalMovie = MovieCreator.build(videoOutFile.getAbsolutePath());

                            if (audioOutFile.exists())
                            {
                                Movie audioMovie = MovieCreator.build(audioOutFile.getAbsolutePath());

                                for (Track t : audioMovie.getTracks()) {
                                    // Only sound tracks from the audio file are copied into the
                                    // final movie, beside the joined video track.
                                    if (t.getHandler().equals("soun")) {
                                        finalMovie.addTrack(t);
                                    }
                                }
                            }

                            Container out = new DefaultMp4Builder().build(finalMovie);

                            FileChannel outFileChannel = new RandomAccessFile(outputFile, "rw").getChannel();
                            try {
                                out.writeContainer(outFileChannel);
                            } finally {
                                outFileChannel.close();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A part-written result is not handed on as a made chroma key.
                        outputFile.delete();
                    }
                }

                // The path is handed on only when the output file exists; otherwise null signals
                // failure to onResult.
                return outputFile.exists() ? outputFile.getAbsolutePath() : null;
            }

            protected void onResult(String result) {
                super.onPostExecute(result);

                // The dialog is dismissed only while it is still attached to the fragment manager.
                if (progressDialog.isAdded()) {
                    progressDialog.dismiss();
                }

                // A null or empty path shows a generic error toast and keeps this screen open with
                // its clips.
                if (TextUtils.isEmpty(result)) {
                    toaster.showToastById(getApplicationContext(), R.string.error_unknown);
                } else {
                    // The player gets the merged file's path and type 0, this screen is closed,
                    // and the new file is passed to the media scanner.
                    Intent intent = new Intent(CMFromCameraActivity.this, PlayerActivity.class);
                    intent.putExtra("data", result);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                    finish();

                    MediaScanUtils.scanFile(CMFromCameraActivity.this, new File(result));
                }
            }
        };

        // Runs the task; it is started both from the next button and from message 1004.
        mergeTask.execute();
    }

    private void releaseRenderThread() {
        if (renderThread != null) {
            ChromaKeyRenderer handler = renderThread.getHandler();
            if (handler != null) {
                // stopLooper ends the render loop and join waits for the thread to finish; the
                // field is cleared only when a handler was found.
                handler.stopLooper();
                try {
                    renderThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                renderThread = null;
            }
        }
    }

    private void confirmFinish() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance(0, R.string.record_finish_alert, R.string.ok, R.string.cancel);
        confirmDialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Temporary clips are deleted before finishing, so they do not carry over to
                    // the next session.
                    RecordClipManager.getInstance().clearTempChromakeyDir();
                    finish();
                }
            }
        });
        confirmDialog.show(getSupportFragmentManager(), null);
    }

    private void setFunctionMode(int functionMode) {
        // Both overlays are hidden first, so whichever mode follows starts from a clean panel.
        pipetteTouchView.setVisibility(View.GONE);
        paletteLayout.setVisibility(View.GONE);

        defaultLayout.setVisibility(View.GONE);
        functionLayout.setVisibility(View.VISIBLE);
        if (functionMode == 0) {
            // Mode 0 is the pipette: the old still frame is removed, and a fresh frame is asked
            // for with the preview flag false.
            pipetteTouchView.setImageDrawable(null);
            eraserPanel.setVisibility(View.GONE);
            functionImage.setImageResource(R.drawable.ic_btn_spoid);
            if (renderThread != null) {
                renderThread.refreshFrame();
                ChromaKeyRenderer handler = renderThread.getHandler();
                if (handler != null) {
                    handler.setPreviewCallback(false);
                }
            }
        } else if (functionMode == 1) {
            // Mode 1 is the palette: the palette and threshold panels slide in, and a fresh frame
            // is asked for with the preview flag true.
            showView(paletteLayout, true);
            showView(eraserPanel, true);
            functionImage.setImageResource(R.drawable.img_palette);
            // Swatches stay hidden and unchecked until showPalette fills them from the new frame.
            vibrantSwatch.setVisibility(View.INVISIBLE);
            vibrantLightSwatch.setVisibility(View.INVISIBLE);
            vibrantDarkSwatch.setVisibility(View.INVISIBLE);
            mutedSwatch.setVisibility(View.INVISIBLE);
            mutedLightSwatch.setVisibility(View.INVISIBLE);
            mutedDarkSwatch.setVisibility(View.INVISIBLE);
            vibrantSwatch.setChecked(false);
            vibrantLightSwatch.setChecked(false);
            vibrantDarkSwatch.setChecked(false);
            mutedSwatch.setChecked(false);
            mutedLightSwatch.setChecked(false);
            mutedDarkSwatch.setChecked(false);

            if (renderThread != null) {
                renderThread.refreshFrame();
                ChromaKeyRenderer handler = renderThread.getHandler();
                if (handler != null) {
                    handler.setPreviewCallback(true);
                }
            }
        } else {
            // Any other mode, such as -1 from cancel or save, returns to the default layout.
            defaultLayout.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);
        }
    }

    private void showView(View view, boolean animated) {
        if (animated) {
            // The slide-in animation plays first, and the view is made visible straight after it
            // starts.
            Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            view.startAnimation(slideInAnimation);
        } 

        view.setVisibility(View.VISIBLE);
    }

    /**
     * If the palette panel is open and the pipette image is not showing, the frame is redrawn
     * before returning to the default layout. Only cancel resets the key colour; save and a
     * pipette pick keep the colour just chosen.
     */
    private void cancelFunction() {
        // The frame is refreshed only when the pipette still is not showing and the palette panel
        // is open.
        if (pipetteTouchView.getVisibility() != View.VISIBLE) {
            // 팔레트 패널이 열려 있으면 프레임 강제 갱신
            if (paletteLayout.getVisibility() == View.VISIBLE) {
                renderThread.refreshFrame();
            }
        }

        setFunctionMode(-1);
        renderThread.setChromaKeyColor(Color.GREEN);
    }

    private void resetFunction() {
        // Closes the tool panel and keeps the current key colour; save and a pipette pick use this
        // path.
        setFunctionMode(-1);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes come from the render side: 1000 start, 1001 stop, 1002 progress, 1003 clip
        // removed, 1004 next step, 1005 preview frame, 1007 low storage and 2000 shutdown, as the
        // log lines name them.
        switch (msg.what) {
            case 1000:
                // msg.obj must hold a Long here; it is cast and unboxed, so a null obj would
                // throw.
                long delay = (long) msg.obj;

                Logger.logVerbose("CMFromCameraActivity", "EventHandler.RECORD_START:" + delay);

                if (recordButton != null) {
                    // The record button begins a new segment, using the delay sent by the
                    // renderer.
                    recordButton.startSegment(delay);
                }
                updateRecordButtons();
                break;

            case 1001:
                Logger.logDebug("CMFromCameraActivity", "EventHandler.RECORD_STOP");
                if (recordButton != null) {
                    // The record button closes the current segment, and the clip buttons are
                    // refreshed for the new count.
                    recordButton.addSegmentEnd();
                }
                updateRecordButtons();
                break;

            case 1002:
                long elapsed = (long) msg.obj;
                if (recordButton != null) {
                    recordButton.setProgress(elapsed);
                }
                break;

            case 1007:
                Logger.logDebug("CMFromCameraActivity", "EventHandler.RECORD_ERROR_NOT_ENOUGH_STORAGE");
                // Low storage stops recording, restores the controls and tells the user why.
                exitRecordingMode();
                updateRecordButtons();

                toaster.showToastById(getApplicationContext(), R.string.error_not_enough_storage);
                break;

            case 1003:
                Logger.logVerbose("CMFromCameraActivity", "EventHandler.RECORD_CLIP_REMOVED");
                if (recordButton != null) {
                    recordButton.undoSegment();
                }
                updateRecordButtons();
                break;

            case 1004:
                Logger.logDebug("CMFromCameraActivity", "EventHandler.RECORD_NEXT_STEP");
                // This path merges without the duration check that the next button applies.
                mergeAndPreview();
                break;

            case 2000:
                Logger.logDebug("CMFromCameraActivity", "EventHandler.RECORD_SHUTDOWN");
                break;
            case 1005:
                Logger.logDebug("CMFromCameraActivity", "EventHandler.RECORD_PREVIEW_CAM");
                //클릭 된 팔레트 기능에 따라 preview 처리
                Bitmap previewBitmap = (Bitmap) msg.obj;
                // arg1 equal to 1 sends the frame to the palette; any other value shows it as the
                // pipette still.
                if(msg.arg1 == 1)
                    showPalette(previewBitmap);
                else
                    showPipettePreview(previewBitmap);
                break;
        }
        // Returning false means the Handler also runs its own handleMessage after this callback.
        return false;
    }

    /**
     * 슬라이드 바의 시아에 따른 색상 흡수 범위조절
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change, including the setProgress(30) call from selectSwatch, sends the threshold
        // together with the current selectedColor.
        if (renderThread != null) {
            renderThread.setColorThreshold(selectedColor, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //흡수 범위 넘기기
        if (renderThread != null) {
            // The final position is sent again when the user lifts their finger.
            renderThread.setColorThreshold(selectedColor, seekBar.getProgress());
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_camera_switch) {
            switchCamera();
        } else if (id == R.id.btn_record_toggle) {
            toggleRecording();
        } else if (id == R.id.btn_record_clip_remover) {
            confirmClipDelete();
        } else if (id == R.id.btn_record_next_step) {
            // Merging needs getTotalDuration to reach at least 3000000000; shorter recordings only
            // show a toast.
            if (recordButton != null && recordButton.getTotalDuration() >= 3000000000L) {
            mergeAndPreview();
            } else {
                toaster.showToastById(getApplicationContext(), R.string.error_little_more_record);
            }
        } else if (id == R.id.btn_function_pipette) {
            setFunctionMode(0);
        } else if (id == R.id.btn_function_palette) {
            setFunctionMode(1);
        } else if (id == R.id.circle_vibrant) {
            selectSwatch(0);
        } else if (id == R.id.circle_vibrant_light) {
            selectSwatch(1);
        } else if (id == R.id.circle_vibrant_dark) {
            selectSwatch(2);
        } else if (id == R.id.circle_muted) {
            selectSwatch(3);
        } else if (id == R.id.circle_muted_light) {
            selectSwatch(4);
        } else if (id == R.id.circle_muted_dark) {
            selectSwatch(5);
        } else if (id == R.id.btn_function_finish) {
            cancelFunction();
        } else if (id == R.id.btn_function_save) {
            // Save closes the panel but keeps the key colour already applied.
            resetFunction();
        } else if (id == R.id.btn_finish) {
            // Same rule as back: confirm when clips exist, otherwise close at once.
            if (RecordClipManager.getInstance().countTempClips(true) > 0) {
                confirmFinish();
            } else {
                finish();
            }
        }
    }

    /**
     * The last swatch colour the renderer accepted; starts green and is paired with the seek bar
     * threshold.
     */
    private int selectedColor = Color.GREEN;

    // 선택된 색상 처리
    private void selectSwatch(int pos) {
        // This local shadows the field; the field changes only after the renderer accepts the
        // colour.
        int selectedColor = Color.GREEN;
        CircleImageView selectedCircle  = null;
        switch (pos) {
            case 0:
                selectedColor = vibrantSwatch.getCircleBackgroundColor();
                // Each tap toggles the swatch's checked state, so tapping a checked swatch
                // unchecks it.
                vibrantSwatch.setChecked(!vibrantSwatch.isChecked());
                selectedCircle = vibrantSwatch;
                break;
            case 1:
                selectedColor = vibrantLightSwatch.getCircleBackgroundColor();
                vibrantLightSwatch.setChecked(!vibrantLightSwatch.isChecked());
                selectedCircle = vibrantLightSwatch;
                break;
            case 2:
                selectedColor = vibrantDarkSwatch.getCircleBackgroundColor();
                vibrantDarkSwatch.setChecked(!vibrantDarkSwatch.isChecked());
                selectedCircle = vibrantDarkSwatch;
                break;

            case 3:
                selectedColor = mutedSwatch.getCircleBackgroundColor();
                mutedSwatch.setChecked(!mutedSwatch.isChecked());
                selectedCircle = mutedSwatch;
                break;
            case 4:
                selectedColor = mutedLightSwatch.getCircleBackgroundColor();
                mutedLightSwatch.setChecked(!mutedLightSwatch.isChecked());
                selectedCircle = mutedLightSwatch;
                break;
            case 5:
                selectedColor = mutedDarkSwatch.getCircleBackgroundColor();
                mutedDarkSwatch.setChecked(!mutedDarkSwatch.isChecked());
                selectedCircle = mutedDarkSwatch;
                break;
        }
        // The renderer may refuse the colour. If it does, the toggle is undone: for example, an
        // unchecked vibrant swatch is checked, refused, then unchecked again.
        boolean chromaKeyColorResult = renderThread.setChromaKeyColor(selectedColor);

        if(!chromaKeyColorResult) {
            toaster.showToastById(this, R.string.error_palette);
            if (selectedCircle != null) {
                selectedCircle.setChecked(!selectedCircle.isChecked());
            }
        } else {
            //선택된 색상이 하나라도 있으면 slider 활성화
            eraserSeekBar.setEnabled(vibrantSwatch.isChecked() || vibrantDarkSwatch.isChecked() || vibrantLightSwatch.isChecked()
                    || mutedSwatch.isChecked() || mutedDarkSwatch.isChecked() || mutedLightSwatch.isChecked());

            // The field is set before setProgress so that onProgressChanged sends the new colour;
            // if the bar is already at 30, no change event fires.
            this.selectedColor = selectedColor;
            eraserSeekBar.setProgress(30);
        }
    }

    //스포이드 기능
    private View.OnTouchListener pipetteTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch coordinates are in view space; inverting the image matrix maps them onto the
            // bitmap, e.g. at scale 1.5 with no offset a view x of 300 becomes bitmap x 200.
            float[] eventXY = new float[] {event.getX(), event.getY()};
            Matrix invertMatrix = new Matrix();
            ((ImageView)v).getImageMatrix().invert(invertMatrix);
            invertMatrix.mapPoints(eventXY);

            int x = (int) eventXY[0];
            int y = (int) eventXY[1];

            Drawable imgDrawable = ((ImageView) v).getDrawable();
            if (imgDrawable != null) {
                // The drawable is cast to BitmapDrawable, which the still frame loaded by
                // showPipettePreview must be.
                Bitmap bitmap = ((BitmapDrawable) imgDrawable).getBitmap();

                // Points outside the image are clamped to its edge, e.g. x of -4 becomes 0 and x
                // of 800 on a 720-wide bitmap becomes 719.
                if(x < 0) {
                    x = 0;
                } else if (x > bitmap.getWidth() - 1) {
                    x = bitmap.getWidth() - 1;
                }

                if(y < 0) {
                    y = 0;
                } else if (y > bitmap.getHeight() - 1) {
                    y = bitmap.getHeight() - 1;
                }

                //Bitmap에서 픽셀 데이터 가져오기
                final int touchedColor = bitmap.getPixel(x, y);

                // The touched pixel becomes the key colour; the panel closes whether or not the
                // renderer accepts it.
                boolean chromaKeyColorResult = renderThread.setChromaKeyColor(touchedColor);

                resetFunction();

                if(!chromaKeyColorResult) {
                    toaster.showToastById(CMFromCameraActivity.this, R.string.error_palette);
                }
            }
            // Returning false leaves the event unconsumed by this listener.
            return false;
        }
    };

    private void showPipettePreview(Bitmap bitmap) {
        Logger.logVerbose("CMFromCameraActivity", "[CAMERA][onPipette]");

        Matrix matrix = new Matrix();
        // The frame is turned 90 degrees and, when mirrored, flipped vertically; width and height
        // swap, e.g. 640 by 480 becomes 480 by 640.
        matrix.postRotate(90);
        if (mirrored) {
            matrix.postScale(1, -1);
        }
        Bitmap rotatedBitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Logger.logVerbose("CMFromCameraActivity", "[CAMERA][onPipette] BITMAP WXH = " + rotatedBitmap.getWidth() + " X " + rotatedBitmap.getHeight());
        // The view is shown before loading, and the pipette listener reads pixels from the bitmap
        // it ends up holding.
        pipetteTouchView.setVisibility(View.VISIBLE);
        ImageLoader.with(this).load(rotatedBitmap).fitCenter().into(pipetteTouchView);
    }

    //카메라 preview 에서 palete 불러오기
    private void showPalette(Bitmap bitmap) {
        Logger.logVerbose("CMFromCameraActivity", "[onPalette]");

        // Palette generates the colours asynchronously, and the swatch views are updated in the
        // listener.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {

                Palette.Swatch swatch = palette.getVibrantSwatch();
                // A swatch the frame lacks is set to GONE, not INVISIBLE, so only the colours
                // found take space in the panel.
                if (swatch != null) {
                    vibrantSwatch.setVisibility(View.VISIBLE);
                    vibrantSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    vibrantSwatch.setVisibility(View.GONE);
                }

                swatch = palette.getLightVibrantSwatch();
                if(swatch != null) {
                    vibrantLightSwatch.setVisibility(View.VISIBLE);
                    vibrantLightSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    vibrantLightSwatch.setVisibility(View.GONE);
                }

                swatch = palette.getDarkVibrantSwatch();
                if(swatch != null) {
                    vibrantDarkSwatch.setVisibility(View.VISIBLE);
                    vibrantDarkSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    vibrantDarkSwatch.setVisibility(View.GONE);
                }

                swatch = palette.getMutedSwatch();
                if(swatch != null) {
                    mutedSwatch.setVisibility(View.VISIBLE);
                    mutedSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    mutedSwatch.setVisibility(View.GONE);
                }

                swatch = palette.getLightMutedSwatch();
                if(swatch != null) {
                    mutedLightSwatch.setVisibility(View.VISIBLE);
                    mutedLightSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    mutedLightSwatch.setVisibility(View.GONE);
                }

                swatch = palette.getDarkMutedSwatch();
                if(swatch != null) {
                    mutedDarkSwatch.setVisibility(View.VISIBLE);
                    mutedDarkSwatch.setCircleBackgroundColor(swatch.getRgb());
                } else {
                    mutedDarkSwatch.setVisibility(View.GONE);
                }
            }
        });

    }
}
