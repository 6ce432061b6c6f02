/*
 * Records clips over a chroma-keyed overlay video, which arrives as the intent data, then joins
 * the clips into one MP4 and hands its path to EditorActivity. onCreate reads the overlay URI and
 * wires the views, then starts a RenderThread sized from the video metadata and the display.
 * Surface, seek bar, panel and record events are forwarded to that thread or its ChromaKeyRenderer
 * handler, always behind null checks. Recording runs as a small state machine over isRecording,
 * maxDurationReached and a chain of 3000 countdown messages on eventHandler; handleMessage turns
 * numbered messages into RecordButton and control updates. Settings panels edit the saved timer,
 * rotation, transparency, speed and eraser values, and clips listed by RecordClipManager are
 * concatenated with mp4parser on an AsyncTask.
 */
package com.cyrono.gommeme.record;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.Container;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.loading.LoadingDialog;
import com.cyrono.gommeme.main.mixguide.MixGuideDialog;
import com.cyrono.gommeme.render.ChromaKeyRenderer;
import com.cyrono.gommeme.render.RenderThread;
import com.cyrono.gommeme.util.AppPrefs;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.HandlerRegistry;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.RecordClipManager;
import com.cyrono.gommeme.util.ToastHelper;
import com.cyrono.gommeme.util.WeakCallbackHandler;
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

public class RecordingActivity extends AppCompatActivity implements Handler.Callback, SurfaceHolder.Callback
   , View.OnClickListener, SeekBar.OnSeekBarChangeListener
{

    private GestureSurfView surfaceView;
    private View defaultLayout;
    private ImageButton timerButton;
    private ImageButton rotateButton;
    private ImageButton transparentButton;
    private ImageButton speedButton;
    private ImageButton eraserButton;
    private ImageButton cameraSwitchButton;
    private RecordButton recordButton;
    private ImageButton clipRemoverButton;
    private ImageButton nextStepButton;
    private ImageButton finishButton;
    private View functionLayout;
    private View timerLayout;
    private android.widget.RadioButton timerNoneRadio;
    private RadioButton timer3Radio;
    private RadioButton timer5Radio;
    private RadioButton timer10Radio;
    private View rotateLayout;
    private TextView rotateText;
    private SeekBar rotateSeekBar;
    private View transparentLayout;
    private SeekBar transparentSeekBar;
    private View speedLayout;
    private RadioButton speedHalfRadio;
    private RadioButton speedNoneRadio;
    private RadioButton speedDoubleRadio;
    private View eraserLayout;
    private SeekBar eraserSeekBar;
    private ImageButton functionFinishButton;
    private ImageView functionImageView;
    private ImageButton functionSaveButton;

    /**
     * Overlay video from the intent data. It is read in onCreate before createRenderThread, which
     * reads its metadata and passes it to RenderThread.
     */
    private Uri overlayUri;
    /**
     * Created once by createRenderThread and nulled by stopRenderThread from onDestroy; every use
     * checks it for null, and most also check getHandler.
     */
    private RenderThread renderThread;

    /**
     * True from the record tap, including any countdown, until exitRecordingMode or goToNextStep
     * clears it. refreshControls restores the idle controls only while it is false.
     */
    private boolean isRecording = false;
    /**
     * Set by message 1004 and cleared by 1003 when a clip is undone. While it is set, record taps
     * show a toast instead of toggling.
     */
    private boolean maxDurationReached = false;
    /**
     * Shown by concatenateClips. dismissProgress clears it when processing fails, or in onResume
     * once the user returns from the editor.
     */
    private LoadingDialog progressDialog;

    /**
     * Saved panel values, changed only by saveFunction. timerIndex 0 to 3 maps to 0, 3, 5 or 10
     * seconds; rotateProgress 18 is 0 degrees; speedIndex 0, 1 and 2 are half, normal and double.
     */
    private int timerIndex = 0;
    private int rotateProgress = 18;
    private int transparencyProgress = 100;
    private int speedIndex = 1;
    private int eraserProgress = 20;

    private ToastHelper toaster = new ToastHelper();
    /**
     * Carries the 3000 countdown messages that handleMessage steps down. It is added to
     * HandlerRegistry in onCreate and removed in onDestroy.
     */
    private WeakCallbackHandler<RecordingActivity> eventHandler = new WeakCallbackHandler<>(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Translucent bars plus fullscreen, together with the immersive flags reapplied in
        // onWindowFocusChanged, let the surface use the whole screen.
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_recording);

        // Runs before initViews, whose refreshControls counts clips, so that first count is taken
        // after this clear.
        RecordClipManager.getInstance().clearTempDir();

        overlayUri = getIntent().getData();

        // initViews must come before createRenderThread, which uses surfaceView and recordButton.
        // The surface callback is registered before the thread exists, so the surface callbacks
        // check renderThread for null.
        initViews();

        HandlerRegistry.getInstance().addHandler(eventHandler);

        createRenderThread();

        showTutorial();
    }

    /**
     * The guide is shown only when AppPrefs allows it, as a single page anchored on the function
     * button row.
     */
    private void showTutorial() {
        if (AppPrefs.shouldShowMixGuide(getApplicationContext())) {
            MixGuideDialog dialog = new MixGuideDialog();
            dialog.addPage(findViewById(R.id.view_default_layout_functions), getString(R.string.tutorial_mix_step1));
            dialog.show(getSupportFragmentManager(), null);
        }
    }


    /**
     * Runs on every focus change, gained or lost; hasFocus is not checked.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
    }



    /**
     * Looks up every view and points all buttons, radios and seek bars at this activity, so
     * onClick dispatches by view id and the seek bar callbacks by instance.
     */
    protected void initViews() {
        surfaceView = (GestureSurfView) findViewById(R.id.fboActivity_surfaceView);
        surfaceView.getHolder().addCallback(this);

        defaultLayout = findViewById(R.id.view_default_layout);

        timerButton = (ImageButton) findViewById(R.id.btn_function_timer);
        rotateButton = (ImageButton) findViewById(R.id.btn_function_rotate);
        transparentButton = (ImageButton) findViewById(R.id.btn_function_transparent);
        speedButton = (ImageButton) findViewById(R.id.btn_speed);
        eraserButton = (ImageButton) findViewById(R.id.btn_function_eraser);
        cameraSwitchButton = (ImageButton) findViewById(R.id.btn_camera_switch);

        recordButton = (RecordButton) findViewById(R.id.btn_record_toggle);
        clipRemoverButton = (ImageButton) findViewById(R.id.btn_record_clip_remover);
        nextStepButton = (ImageButton) findViewById(R.id.btn_record_next_step);

        timerButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        transparentButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        cameraSwitchButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        clipRemoverButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        recordButton.setType(1);

        functionLayout = findViewById(R.id.view_function_layout);
        timerLayout = findViewById(R.id.view_function_timer);
        timerNoneRadio = (android.widget.RadioButton) findViewById(R.id.radio_function_timer_none);
        timer3Radio = (RadioButton) findViewById(R.id.radio_function_timer_3);
        timer5Radio = (RadioButton) findViewById(R.id.radio_function_timer_5);
        timer10Radio = (RadioButton) findViewById(R.id.radio_function_timer_10);

        timerNoneRadio.setOnClickListener(this);
        timer3Radio.setOnClickListener(this);
        timer5Radio.setOnClickListener(this);
        timer10Radio.setOnClickListener(this);

        rotateLayout = findViewById(R.id.view_function_rotate);
        rotateText = (TextView) findViewById(R.id.txt_function_rotate);
        rotateSeekBar = (SeekBar) findViewById(R.id.seekbar_function_rotate);
        rotateSeekBar.setOnSeekBarChangeListener(this);
        // This gives 37 positions, 0 to 36, in steps of 10 degrees. onProgressChanged maps them to
        // -180 through 180, and the default 18 to 0.
        rotateSeekBar.setMax(36);

        transparentLayout = findViewById(R.id.view_function_transparent);
        transparentSeekBar = (SeekBar) findViewById(R.id.seekbar_function_transparent);
        transparentSeekBar.setOnSeekBarChangeListener(this);

        speedLayout = findViewById(R.id.view_function_speed);
        speedHalfRadio = (RadioButton) findViewById(R.id.radio_function_speed_half);
        speedNoneRadio = (RadioButton) findViewById(R.id.radio_function_speed_none);
        speedDoubleRadio = (RadioButton) findViewById(R.id.radio_function_speed_double);

        speedHalfRadio.setOnClickListener(this);
        speedNoneRadio.setOnClickListener(this);
        speedDoubleRadio.setOnClickListener(this);

        eraserLayout = findViewById(R.id.view_function_eraser);
        eraserSeekBar = (SeekBar) findViewById(R.id.seekbar_function_eraser);
        eraserSeekBar.setOnSeekBarChangeListener(this);

        functionFinishButton = (ImageButton) findViewById(R.id.btn_function_finish);
        functionImageView = (ImageView) findViewById(R.id.img_function);
        functionSaveButton = (ImageButton) findViewById(R.id.btn_function_save);

        functionFinishButton.setOnClickListener(this);
        functionSaveButton.setOnClickListener(this);

        // Starts with the default toolbar showing and every settings panel hidden.
        defaultLayout.setVisibility(View.VISIBLE);
        functionLayout.setVisibility(View.GONE);

        finishButton = (ImageButton) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);
        // Sets the initial record, clip remover, next and finish button states from the clip
        // count.
        refreshControls();
    }



    //region SeekBar Callbacks

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each change goes straight to the renderer as a live preview; it becomes the saved value
        // only in saveFunction. For rotation, progress 21 gives (21 - 18) * 10 = 30 degrees and
        // progress 0 gives -180. setProgress calls from showFunctionPanel and cancelFunction also
        // land here, which is how a cancel pushes the saved value back.
        if (seekBar == rotateSeekBar) {
            rotateText.setText((progress - 18) * 10 + "\u00ba");
            if (renderThread != null) {
                renderThread.setRotation((progress - 18) * 10);
            }
        } else if (seekBar == transparentSeekBar) {
            if (renderThread != null) {
                // Maps progress to a fraction: 50 gives 0.5 and the default 100 gives 1.0.
                renderThread.setTransparency(progress / 100f);
            }
        } else if (seekBar == eraserSeekBar) {
            if (renderThread != null) {
                renderThread.setEraserSize(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends the final position once more, using the same mappings as onProgressChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == rotateSeekBar) {
            rotateText.setText((seekBar.getProgress() - 18) * 10 + "\u00ba");
            if (renderThread != null) {
                renderThread.setRotation((seekBar.getProgress() - 18) * 10);
            }
        } else if (seekBar == transparentSeekBar) {
            if (renderThread != null) {
                renderThread.setTransparency(seekBar.getProgress() / 100f);
            }
        } else if (seekBar == eraserSeekBar) {
            if (renderThread != null) {
                renderThread.setEraserSize(seekBar.getProgress());
            }
        }
    }

    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the processing dialog, which stays open while EditorActivity runs, once the user
        // comes back here.
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any recording or pending countdown.
        exitRecordingMode();
    }

    /**
     * Reads the display size and the overlay's rotation, width, height and duration, then starts
     * the render thread and caps the record button's length. The renderThread == null guard keeps
     * a repeat call from starting a second thread.
     */
    private void createRenderThread() {
        Logger.logVerbose("RecordingActivity", "[createRenderThread] OverlayUri path = " + overlayUri.getPath());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int displayWidth;
        int displayHeight;

        // getRealSize includes the system bar areas. The NoSuchMethodError fallback to getSize
        // covers platforms that lack it.
        try {
            display.getRealSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        } catch (NoSuchMethodError e) {
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        }

        // Zero means unknown. Any extraction or parse failure below leaves these values at zero.
        int videoWidth = 0;
        int videoHeight = 0;
        int degrees = 0;
        long duration = 0L;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            if (overlayUri != null) {
                try {
                    retriever.setDataSource(RecordingActivity.this, overlayUri);
                } catch (Exception e) {
                    toaster.showToastById(getApplicationContext(), android.R.string.VideoView_error_text_unknown);
                    finish();
                }
            }

            try {
                // extractMetadata returns strings, and a missing key makes parseInt throw. The
                // empty catch then stops the block there, so that value and every later one stay
                // zero. Duration example: 15000 ms times 1,000,000L gives 15,000,000,000 ns, and
                // the long literal keeps the product from overflowing int.
                degrees = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                // milliseconds to nanoseconds
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000000L;

                Logger.logVerbose("RecordingActivity", "MediaMetadataRetriever ROTATION = " + degrees + ", DURATION = " + duration + ", HEIGHT = " + videoHeight + ", WIDTH = " + videoWidth);
            } catch (Exception e) {
            }

        } finally {
            // Releases the retriever on every path, including when extraction failed.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The thread is started and waitUntilReady is called before the surface view gets the
        // thread.
        if (renderThread == null) {
            renderThread = new RenderThread(this, surfaceView.getHolder(), overlayUri, 300);
            renderThread.setDimensions(videoWidth, videoHeight, displayWidth, displayHeight, degrees);
            renderThread.setName("Recording");
            renderThread.start();
            renderThread.waitUntilReady();
            surfaceView.setRenderThread(renderThread);
        }

        // The limit is the smaller of the configured maximum and the overlay duration; an unknown
        // duration of 0 falls back to the maximum. For example, a 60 s maximum with a 20 s overlay
        // gives 20 s, and with a 90 s overlay it gives 60 s.
        if (recordButton != null) {
            long maxDuration = AppConstants.ConfigSource.getMaxDuration(getApplicationContext());
            if (duration == 0 || maxDuration <= duration) {
                recordButton.setMaxDuration(maxDuration);
                Logger.logInfo("RecordingActivity", "METADATA_KEY_DURATION:" + maxDuration);
            } else {
                recordButton.setMaxDuration(duration);
            }
        }
    }

    //region Surface Callbacks

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Surface lifecycle events are passed to the renderer handler. The null checks cover a
        // thread that has not been created yet or one that returns no handler.
        Logger.logVerbose("RecordingActivity", "surfaceCreated");
        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.onSurfaceCreated();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.logInfo("RecordingActivity", "surfaceChanged WXH = " + width + " X " + height);
        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.onSurfaceChanged(format, width, height);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.logDebug("RecordingActivity", "surfaceDestroyed");

        // Recording is stopped before the renderer is told that the surface is gone.
        exitRecordingMode();

        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.onSurfaceDestroyed();
            }
        }
    }

    //endregion

    private void toggleRecording() {
        // Stays disabled until exitRecordingMode re-enables it, or, when starting, until message
        // 1000 runs refreshControls.
        recordButton.setEnabled(false);

        // Flips the flag, so a tap during recording or during the countdown stops it.
        isRecording = !isRecording;
        if (isRecording) {
            enterRecordingMode();
        } else {
            exitRecordingMode();
        }
    }

    /**
     * Hides the setting, clip, camera, next and finish buttons, then starts the countdown.
     * Recording itself begins only when the 3000 message reaches zero in handleMessage.
     */
    private void enterRecordingMode() {
        isRecording = true;
        clipRemoverButton.setVisibility(View.GONE);
        nextStepButton.setVisibility(View.INVISIBLE);
        cameraSwitchButton.setVisibility(View.INVISIBLE);
        timerButton.setVisibility(View.INVISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);
        transparentButton.setVisibility(View.INVISIBLE);
        speedButton.setVisibility(View.INVISIBLE);
        eraserButton.setVisibility(View.INVISIBLE);
        finishButton.setVisibility(View.INVISIBLE);

        // Maps timerIndex to seconds: 0 gives 0, 1 gives 3, 2 gives 5 and anything else gives 10.
        // With 0 the first message starts recording at once.
        int delay = 0;
        if (timerIndex == 0) {
            delay = 0;
        } else if (timerIndex == 1) {
            delay = 3;
        } else if (timerIndex == 2) {
            delay = 5;
        } else {
            delay = 10;
        }

        // countdown message, value is the remaining seconds
        eventHandler.sendMessage(Message.obtain(eventHandler, 3000, delay));
    }

    /**
     * Called from toggleRecording, onPause, surfaceDestroyed, onBackPressed and the storage error
     * message, whether or not recording is active. It restores the setting buttons, drops any
     * pending countdown, re-enables the record button and tells the renderer to stop recording.
     */
    private void exitRecordingMode() {
        isRecording = false;
        timerButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.VISIBLE);
        transparentButton.setVisibility(View.VISIBLE);
        speedButton.setVisibility(View.VISIBLE);
        eraserButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);
        // A countdown stopped before 0 started no recording, so no stop message (1001) will
        // restore the controls that enterRecordingMode hid.
        if (eventHandler.hasMessages(3000)) {
            refreshControls();
        }
        // Must come after the hasMessages check above, because removing the messages first would
        // make that check always false.
        eventHandler.removeMessages(3000);
        recordButton.setEnabled(true);

        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.setRecording(false);
            }
        }
    }

    /**
     * Syncs the record button with isRecording. Only when idle, it shows the clip remover if clips
     * exist and enables next only with at least one clip; a count of 0 hides the remover and shows
     * next disabled.
     */
    private void refreshControls() {
        recordButton.setEnabled(true);
        recordButton.setRecordingEnabled(isRecording);

        if (!isRecording) {
            int count = RecordClipManager.getInstance().countClips(true);
            clipRemoverButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            nextStepButton.setVisibility(View.VISIBLE);
            nextStepButton.setEnabled(count > 0);
            cameraSwitchButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The renderer handler does the camera change; nothing in this class tracks which camera is
     * active.
     */
    private void switchCamera() {
        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.switchCamera();
            }
        }
    }

    /**
     * Confirming only asks the renderer to undo. The record button and controls update later, when
     * message 1003 arrives.
     */
    private void showClipRemoveDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.last_clip_delete_alert, R.string.ok, R.string.cancel);
        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (renderThread != null) {
                        ChromaKeyRenderer renderHandler = renderThread.getHandler();
                        if (renderHandler != null) {
                            renderHandler.undoClip();
                        }
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Reached from the next button after its 3 s check, and from message 1004. Concatenation
     * starts only if countClips(true) finds at least one clip.
     */
    private void goToNextStep() {
        Logger.logVerbose("RecordingActivity", "nextStepVideo");
        isRecording = false;
        refreshControls();
        int count = RecordClipManager.getInstance().countClips(true);
        if (count > 0) {
            concatenateClips();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void concatenateClips() {
        // Runs in three phases. onPreExecute shows the loading dialog on the main thread,
        // doInBackground builds the file, and onPostExecute opens the editor or reports the
        // failure.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = LoadingDialog.newInstance(R.string.manipulation_chromakey_processing);
                progressDialog.show(getSupportFragmentManager(), null);
            }

            @Override
            protected String doInBackground(Void... params) {

                SystemClock.sleep(500);

                // Removes the result of an earlier run, so the final exists check reflects this
                // run only.
                File output = new File(AppConstants.outputDir, "result.mp4");
                if (output.exists()) {
                    output.delete();
                }

                // Clips from the first list are added before those from the second, so their
                // tracks come first in the joined output.
                File[] frontFiles = RecordClipManager.getInstance().listClips(true);
                File[] backFiles = RecordClipManager.getInstance().listClips(false);
                try {
                    ArrayList<Movie> videoList = new ArrayList<Movie>();
                    LinkedList<Track> videoTracks = new LinkedList<Track>();
                    LinkedList<Track> soundTracks = new LinkedList<Track>();

                    final double[] sumSoundDuration = {0};
                    final double[] sumVideoDuration = {0};

                    for (int i = 0; i < frontFiles.length; i++) {
                        videoList.add(MovieCreator.build(frontFiles[i].getAbsolutePath()));
                    }

                    if (backFiles != null) {
                        for (int i = 0; i < backFiles.length; i++) {
                            videoList.add(MovieCreator.build(backFiles[i].getAbsolutePath()));
                        }
                    }

                    // Sorts every track of every clip into a video list or a sound list by its MP4
                    // handler type, "vide" or "soun", keeping clip order.
                    for (Movie eachVideo : videoList) {

                        for (Track currentTrack : eachVideo.getTracks()) {

                            if (currentTrack.getHandler().equals("vide")) {
                                long[] sampleDurations = currentTrack.getSampleDurations();

                                for (long eachSample : sampleDurations) {
                                    sumVideoDuration[0] += eachSample / (double) currentTrack.getTrackMetaData().getTimescale();
                                }

                                videoTracks.add(currentTrack);
                            }

                            if (currentTrack.getHandler().equals("soun")) {
                                long[] sampleDurations = currentTrack.getSampleDurations();
                                for (long eachSample : sampleDurations) {
                                    sumSoundDuration[0] += eachSample / (double) currentTrack.getTrackMetaData().getTimescale();
                                }

                                soundTracks.add(currentTrack);
                            }
                        }
                    }

                    Movie concatVideoMovie = new Movie();
                    File concatVideo = new File(AppConstants.outputDir, "concat_video");
                    // Stale intermediate files are deleted first. RandomAccessFile in rw mode does
                    // not truncate an existing file, and the exists checks below must only see
                    // files written in this run.
                    if (concatVideo.exists()) {
                        concatVideo.delete();
                    }
                    // AppendTrack joins the tracks end to end, in list order, into one track that
                    // DefaultMp4Builder writes as a standalone MP4. With no video tracks no file
                    // is written, the exists check below fails, and the task returns null.
                    if (videoTracks.size() > 0) {
                        concatVideoMovie.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));

                        Container out = new DefaultMp4Builder().build(concatVideoMovie);
                        FileChannel fc = new RandomAccessFile(concatVideo, "rw").getChannel();
                        try {
                            out.writeContainer(fc);
                        } finally {
                            fc.close();
                        }
                    }

                    Movie concatAudioMovie = new Movie();
                    File concatAudio = new File(AppConstants.outputDir, "concat_audio");
                    if (concatAudio.exists()) {
                        concatAudio.delete();
                    }
                    // Audio is optional. With no sound tracks concat_audio is not written, and the
                    // result carries video only.
                    if (soundTracks.size() > 0) {
                        concatAudioMovie.addTrack(new AppendTrack(soundTracks.toArray(new Track[soundTracks.size()])));

                        Container out = new DefaultMp4Builder().build(concatAudioMovie);
                        FileChannel fc = new RandomAccessFile(concatAudio, "rw").getChannel();
                        try {
                            out.writeContainer(fc);
                        } finally {
                            fc.close();
                        }
                    }

                    // 처리된 concat_video, concat_audio 파일을 하나의 동영상으로 합쳐준다.
                    if (concatVideo.exists()) {
                        Movie movie = MovieCreator.build(concatVideo.getAbsolutePath());
                        if (concatAudio.exists()) {
                            Movie audioMovie = MovieCreator.build(concatAudio.getAbsolutePath());
                            // Only the sound track is taken from the audio file and added beside
                            // the joined video track.
                            for (Track track : audioMovie.getTracks()) {
                                if (track.getHandler().equals("soun")) {
                                    movie.addTrack(track);
                                }
                            }
                        }

                        // The movie now holds the joined video plus any sound track, and it is
                        // written to result.mp4.
                        Container result = new DefaultMp4Builder().build(movie);
                        FileChannel fc = new RandomAccessFile(output, "rw").getChannel();
                        try {
                            result.writeContainer(fc);
                        } finally {
                            fc.close();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    output.delete();
                }
                // An IOException anywhere above skips the remaining writes, and a part-written
                // output is deleted, so the caller then gets null.
                return output.exists() ? output.getAbsolutePath() : null;
            }

            @Override
            protected void onPostExecute(String resultPath) {
                super.onPostExecute(resultPath);
                if (TextUtils.isEmpty(resultPath)) {
                    toaster.showToastById(getApplicationContext(), R.string.error_unknown);
                    dismissProgress();
                } else {
                    Intent intent = new Intent(RecordingActivity.this, EditorActivity.class);
                    intent.putExtra("data", resultPath);
                    intent.putExtra("type", 0);
                    startActivityForResult(intent, 1000);
                }
            }
        };
        task.execute();
    }

    /**
     * Any exception from dismiss is printed and swallowed, and the field is nulled only after a
     * dismiss that succeeds. A call with no dialog does nothing.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request that returns RESULT_OK closes this screen. Other results keep it open, and
        // this class does not touch the clips.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Stops the render looper through its handler, then blocks the calling thread in join until
     * the render thread ends.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.stopLooper();
                try {
                    renderThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                renderThread = null;
            }
        }
    }

    /**
     * Confirming discards the clips through clearTempDir and then finishes; cancel changes
     * nothing.
     */
    private void showFinishDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.record_finish_alert, R.string.ok, R.string.cancel);
        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    RecordClipManager.getInstance().clearTempDir();
                    finish();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    //region Function Layout

    private void showFunctionPanel(int functionIndex) {
        // Every panel is hidden first, so at most one is visible. cancelFunction and saveFunction
        // rely on that to find the open one.
        timerLayout.setVisibility(View.GONE);
        rotateLayout.setVisibility(View.GONE);
        transparentLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        eraserLayout.setVisibility(View.GONE);
        defaultLayout.setVisibility(View.GONE);
        functionLayout.setVisibility(View.VISIBLE);

        // Index 0 to 4 opens a panel seeded from the saved values, discarding any unsaved edits
        // from the last time it was open. Any other index, such as the -1 used after cancel or
        // save, returns to the default layout.
        if (functionIndex == 0) {
            showFunctionView(timerLayout, true);
            functionImageView.setImageResource(R.drawable.img_timer);
            if (timerIndex == 0) timerNoneRadio.setChecked(true);
            else if (timerIndex == 1) timer3Radio.setChecked(true);
            else if (timerIndex == 2) timer5Radio.setChecked(true);
            else if (timerIndex == 3) timer10Radio.setChecked(true);
            // Restyles the radios to match the checked one just set from timerIndex.
            updateTimerButtons();
        } else if (functionIndex == 1) {
            showFunctionView(rotateLayout, true);
            functionImageView.setImageResource(R.drawable.img_size);
            // Setting the progress also pushes the saved rotation to the renderer through
            // onProgressChanged.
            rotateSeekBar.setProgress(rotateProgress);
        } else if (functionIndex == 2) {
            showFunctionView(transparentLayout, true);
            functionImageView.setImageResource(R.drawable.img_opacity);
            transparentSeekBar.setProgress(transparencyProgress);
        } else if (functionIndex == 3) {
            showFunctionView(speedLayout, true);
            functionImageView.setImageResource(R.drawable.img_x2);
            if (speedIndex == 0) speedHalfRadio.setChecked(true);
            else if (speedIndex == 1) speedNoneRadio.setChecked(true);
            else if (speedIndex == 2) speedDoubleRadio.setChecked(true);
            updateSpeedButtons();
        } else if (functionIndex == 4) {
            showFunctionView(eraserLayout, true);
            functionImageView.setImageResource(R.drawable.img_eraser);
            eraserSeekBar.setProgress(eraserProgress);
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restyles the timer radios from their checked state alone. All are reset to white text and a
     * transparent bottom circle, then the checked one gets the highlight color and the filled
     * circle. Nothing goes to the renderer; the timer takes effect only through timerIndex at the
     * next recording.
     */
    private void updateTimerButtons() {
        Drawable none = ContextCompat.getDrawable(this, R.drawable.bg_circle_transparent);
        Drawable checked = ContextCompat.getDrawable(this, R.drawable.bg_circle_bittersweet);

        timerNoneRadio.setTextColor(Color.WHITE);
        timer3Radio.setTextColor(Color.WHITE);
        timer5Radio.setTextColor(Color.WHITE);
        timer10Radio.setTextColor(Color.WHITE);

        timerNoneRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);
        timer3Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);
        timer5Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);
        timer10Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);

        if (timerNoneRadio.isChecked()) {
            timerNoneRadio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            timerNoneRadio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_bittersweet);
        } else if (timer3Radio.isChecked()) {
            timer3Radio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            timer3Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, checked);
        } else if (timer5Radio.isChecked()) {
            timer5Radio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            timer5Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, checked);
        } else if (timer10Radio.isChecked()) {
            timer10Radio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            timer10Radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, checked);
        }
    }

    /**
     * Applies the same restyling to the speed radios. The preview below uses half 0, normal 1 and
     * double 2, the same mapping as speedIndex.
     */
    private void updateSpeedButtons() {
        Drawable none = ContextCompat.getDrawable(this, R.drawable.bg_circle_transparent);
        Drawable checked = ContextCompat.getDrawable(this, R.drawable.bg_circle_bittersweet);

        speedHalfRadio.setTextColor(Color.WHITE);
        speedNoneRadio.setTextColor(Color.WHITE);
        speedDoubleRadio.setTextColor(Color.WHITE);

        speedHalfRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);
        speedNoneRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);
        speedDoubleRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, none);

        if (speedHalfRadio.isChecked()) {
            speedHalfRadio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            speedHalfRadio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_bittersweet);
        } else if (speedNoneRadio.isChecked()) {
            speedNoneRadio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            speedNoneRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, checked);
        } else if (speedDoubleRadio.isChecked()) {
            speedDoubleRadio.setTextColor(ContextCompat.getColor(RecordingActivity.this, R.color.Bittersweet_100_F86464));
            speedDoubleRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, checked);
        }

        // Sends the unsaved choice to the renderer for a live preview. cancelFunction undoes it on
        // cancel.
        if (renderThread != null) {
            ChromaKeyRenderer renderHandler = renderThread.getHandler();
            if (renderHandler != null) {
                renderHandler.setSpeed(speedHalfRadio.isChecked() ? 0 : speedNoneRadio.isChecked() ? 1 : 2);
            }
        }
    }

    /**
     * Plays the slide-in animation only when isVisible is true; the view becomes visible either
     * way.
     */
    private void showFunctionView(View view, boolean isVisible) {
        if (isVisible) {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            view.startAnimation(anim);
        }
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the open panel's saved value before closing it. Setting a seek bar's progress runs
     * onProgressChanged, which sends the saved value back to the renderer; speed is resent
     * directly. The timer needs nothing, since its edits never reached the renderer.
     */
    private void cancelFunction() {
        if (rotateLayout.getVisibility() == View.VISIBLE) {
            rotateSeekBar.setProgress(rotateProgress);
        } else if (transparentLayout.getVisibility() == View.VISIBLE) {
            transparentSeekBar.setProgress(transparencyProgress);
        } else if (speedLayout.getVisibility() == View.VISIBLE) {
            if (renderThread != null) {
                ChromaKeyRenderer renderHandler = renderThread.getHandler();
                if (renderHandler != null) {
                    renderHandler.setSpeed(speedIndex);
                }
            }
        } else if (eraserLayout.getVisibility() == View.VISIBLE) {
            eraserSeekBar.setProgress(eraserProgress);
        }
        showFunctionPanel(-1);
    }

    /**
     * Stores the open panel's on-screen value in its saved field. Seek bar values already reached
     * the renderer through onProgressChanged, so only speed is resent here, and timer and speed
     * also swap their toolbar icons.
     */
    private void saveFunction() {
        if (timerLayout.getVisibility() == View.VISIBLE) {
            // Maps the checked radio to an index: none gives 0, 3 s gives 1, 5 s gives 2 and
            // otherwise 3. These match the delays in enterRecordingMode.
            timerIndex = timerNoneRadio.isChecked() ? 0 : timer3Radio.isChecked() ? 1 : timer5Radio.isChecked() ? 2 : 3;
            if (timerIndex == 0) {
                timerButton.setImageResource(R.drawable.ic_btn_timer);
            } else if (timerIndex == 1) {
                timerButton.setImageResource(R.drawable.ic_btn_timer_3s);
            } else if (timerIndex == 2) {
                timerButton.setImageResource(R.drawable.ic_btn_timer_5s);
            } else {
                timerButton.setImageResource(R.drawable.ic_btn_timer_10s);
            }
        } else if (rotateLayout.getVisibility() == View.VISIBLE) {
            rotateProgress = rotateSeekBar.getProgress();
        } else if (transparentLayout.getVisibility() == View.VISIBLE) {
            transparencyProgress = transparentSeekBar.getProgress();
        } else if (speedLayout.getVisibility() == View.VISIBLE) {
            speedIndex = speedHalfRadio.isChecked() ? 0 : speedNoneRadio.isChecked() ? 1 : 2;
            if (renderThread != null) {
                ChromaKeyRenderer renderHandler = renderThread.getHandler();
                if (renderHandler != null) {
                    renderHandler.setSpeed(speedIndex);
                }
            }
            if (speedIndex == 0) {
                speedButton.setImageResource(R.drawable.ic_btn_x2_half);
            } else if (speedIndex == 1) {
                speedButton.setImageResource(R.drawable.ic_btn_x2);
            } else {
                speedButton.setImageResource(R.drawable.ic_btn_x2_2);
            }
        } else if (eraserLayout.getVisibility() == View.VISIBLE) {
            eraserProgress = eraserSeekBar.getProgress();
        }
        showFunctionPanel(-1);
    }

    //endregion

    @Override
    public boolean handleMessage(Message msg) {

        // Codes other than 3000 are not sent from this class. Returning false means the Handler's
        // own handleMessage also runs.
        switch (msg.what) {

            case 1000:
                // obj must be a boxed Long. The timestamp opens a new segment on the record
                // button, and refreshControls then re-enables the button that toggleRecording
                // disabled.
                long timestamp = (long) msg.obj;
                Logger.logVerbose("RecordingActivity", "EventHandler.RECORD_START:" + timestamp);
                if (recordButton != null) {
                    recordButton.startSegment(timestamp);
                }
                refreshControls();
                break;

            case 1001:
                Logger.logDebug("RecordingActivity", "EventHandler.RECORD_STOP");
                if (recordButton != null) {
                    // Closes the current segment and restores the idle controls.
                    recordButton.addSegmentEnd();
                }
                refreshControls();
                break;

            case 1002:
                // Progress arrives as a boxed Long and moves the record button's progress.
                long recorded = (long) msg.obj;
                if (recordButton != null) {
                    recordButton.setProgress(recorded);
                }
                break;

            case 1003:
                Logger.logVerbose("RecordingActivity", "EventHandler.RECORD_CLIP_REMOVED");
                if (recordButton != null) {
                    recordButton.undoSegment();
                }
                // An undone clip frees recording time, so record taps are allowed again.
                maxDurationReached = false;
                refreshControls();
                break;

            case 1007:
                Logger.logDebug("RecordingActivity", "EventHandler.RECORD_ERROR_NOT_ENOUGH_STORAGE");
                // Stops recording and restores the controls before showing the toast.
                exitRecordingMode();
                refreshControls();
                toaster.showToastById(getApplicationContext(), R.string.error_not_enough_storage);
                break;

            case 1004:
                Logger.logDebug("RecordingActivity", "EventHandler.RECORD_NEXT_STEP");
                // Set before goToNextStep so that later record taps are refused.
                maxDurationReached = true;
                goToNextStep();
                break;

            case 2000:
                Logger.logDebug("RecordingActivity", "EventHandler.RECORD_SHUTDOWN");
                break;

            case 3000:
                // obj is the number of seconds left. With 3, toasts show 3, 2 and 1 one second
                // apart, then the 0 message starts recording about three seconds after the tap.
                // exitRecordingMode ends the chain by removing pending 3000 messages.
                int delay = (int) msg.obj;

                if (delay == 0) {
                    Logger.logDebug("RecordingActivity", "EventHandler.RECORD_TIMER 촬영 시작");
                    toaster.cancelToast();
                    if (renderThread != null) {
                        ChromaKeyRenderer renderHandler = renderThread.getHandler();
                        if (renderHandler != null) {
                            renderHandler.setRecording(true);
                        }
                    }
                } else {
                    Logger.logDebug("RecordingActivity", "EventHandler.RECORD_TIMER " + delay + " 초뒤 촬영 시작.");
                    toaster.showLargeNumberToast(getApplicationContext(), delay);
                    // The prefix decrement runs before boxing, so the next message carries one
                    // second less.
                    eventHandler.sendMessageDelayed(Message.obtain(eventHandler, 3000, --delay), 1000);
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Radio taps only restyle and preview; the panel's save or finish
        // button decides what is kept.
        int id = v.getId();
        if (id == R.id.btn_camera_switch) {
            switchCamera();
        } else if (id == R.id.btn_record_toggle) {
            // After message 1004, a tap on the record button only shows the limit message.
            if (maxDurationReached) {
                toaster.showToastById(getApplicationContext(), R.string.error_maximum_duration_record);
            } else {
                toggleRecording();
            }
        } else if (id == R.id.btn_record_clip_remover) {
            showClipRemoveDialog();
        } else if (id == R.id.btn_record_next_step) {
            // at least three seconds, in nanoseconds
            if (recordButton != null && recordButton.getTotalDuration() >= 3 * 1000 * 1000 * 1000L) {
                goToNextStep();
            } else {
                toaster.showToastById(getApplicationContext(), R.string.error_little_more_record);
            }

        } else if (id == R.id.btn_function_timer) {
            showFunctionPanel(0);
        } else if (id == R.id.radio_function_timer_none
                || id == R.id.radio_function_timer_3
                || id == R.id.radio_function_timer_5
                || id == R.id.radio_function_timer_10) {
            updateTimerButtons();
        } else if (id == R.id.btn_function_rotate) {
            showFunctionPanel(1);
        } else if (id == R.id.btn_function_transparent) {
            showFunctionPanel(2);
        } else if (id == R.id.btn_speed) {
            showFunctionPanel(3);
        } else if (id == R.id.radio_function_speed_double
                || id == R.id.radio_function_speed_none
                || id == R.id.radio_function_speed_half) {
            updateSpeedButtons();
        } else if (id == R.id.btn_function_eraser) {
            showFunctionPanel(4);
        } else if (id == R.id.btn_function_finish) {
            cancelFunction();
        } else if (id == R.id.btn_function_save) {
            saveFunction();
        } else if (id == R.id.btn_finish) {
            // With clips on disk the user must confirm, since confirming deletes them. With none,
            // the screen closes at once.
            if (RecordClipManager.getInstance().countClips(true) > 0) {
                showFinishDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open panel is closed first, as a cancel. When idle, back acts like the finish button;
        // during recording or the countdown it stops that instead of leaving.
        if (functionLayout.getVisibility() == View.VISIBLE) {
            cancelFunction();
            return;
        }

        if (!isRecording) {
            if (RecordClipManager.getInstance().countClips(true) > 0) {
                showFinishDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            exitRecordingMode();

            // With a timer set, a countdown toast may still be on screen, so it is cancelled and
            // the controls are refreshed.
            if (timerIndex != 0) {
                toaster.cancelToast();
                refreshControls();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logDebug("RecordingActivity", "onDestroy");
        // Unregisters the handler before stopping the render thread. stopRenderThread joins, so
        // onDestroy waits for the thread to end.
        HandlerRegistry.getInstance().removeHandler(eventHandler);
        stopRenderThread();
    }
}
