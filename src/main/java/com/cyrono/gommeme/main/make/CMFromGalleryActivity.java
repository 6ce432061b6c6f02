/*
 * Lets the user key out a color from a video picked in the gallery, record clips of the keyed
 * playback, and join those clips into one MP4 that opens in PlayerActivity. onCreate reads the
 * video URI, builds the views, reads the video's size, rotation and length, and then starts a
 * RenderThread and waits for it before drawing on the surface. Surface callbacks, the record state
 * and key color choices are passed to the renderer's ChromaKeyRenderer. Renderer events come back
 * as numbered messages through the registered handler into handleMessage, which updates the record
 * button and controls. The key color comes from a pipette tap on a still frame or from Palette
 * swatches, and the eraser slider sends a threshold with it.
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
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

/**
 * One instance serves as surface callback, click listener, eraser slider listener and message
 * callback, so every renderer event and UI action ends up in this class's state.
 */
public class CMFromGalleryActivity extends AppCompatActivity implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Handler.Callback {
    private RenderThread renderThread;
    private GestureSurfView surfaceView;
    private View defaultLayout;
    private ImageButton pipetteButton;
    private ImageButton paletteButton;
    private View functionLayout;
    private View paletteLayout;
    private ImageView pipetteTouchImage;
    private View eraserLayout;
    private CircleImageView swatchVibrant;
    private CircleImageView swatchVibrantLight;
    private CircleImageView swatchVibrantDark;
    private CircleImageView swatchMuted;
    private CircleImageView swatchMutedLight;
    private CircleImageView swatchMutedDark;
    private SeekBar eraserSeekBar;
    /**
     * True from enterRecordingMode until exitRecordingMode. While it is true, back presses are
     * ignored and updateRecordControls only touches the record button.
     */
    private boolean recording;

    private ImageButton functionFinishButton;
    private ImageView functionImage;
    private ImageButton functionSaveButton;

    private RecordButton recordButton;
    private ImageButton doneButton;
    private ImageButton clipRemoverButton;
    private ImageButton nextStepButton;

    private ToastHelper toastHelper = new ToastHelper();
    /**
     * Registered with HandlerRegistry in onCreate and removed in onDestroy. The messages it
     * receives are handled in handleMessage.
     */
    private WeakCallbackHandler<CMFromGalleryActivity> handler = new WeakCallbackHandler<CMFromGalleryActivity>(this);

    /**
     * Taken from the launching intent's data. It is reread by pipetteAt and paletteAt each time a
     * still frame is needed.
     */
    private Uri videoUri;
    /**
     * Rotation, width and height come from the video metadata in setupVideoSource. They stay 0 if
     * that parsing fails.
     */
    private int videoRotation = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * The display's real size, used by the render thread and to scale the pipette still so it
     * covers the screen.
     */
    private int displayWidth = 0;
    private int displayHeight = 0;
    /**
     * This is the last swatch color the renderer accepted. It is sent with the eraser slider value
     * to setColorThreshold.
     */
    private int chromaColor = Color.GREEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is set before setContentView, so the layout is inflated without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cmfromgallery);

        // Clips left over from an earlier session are cleared, so they are neither counted by the
        // clip buttons nor joined into this result.
        RecordClipManager.getInstance().clearTempChromakeyDir();
        Intent launcher = getIntent();
        videoUri = launcher.getData();

        // initViews must run first: setupVideoSource needs the surface holder and the record
        // button it finds.
        initViews();

        setupVideoSource();

        HandlerRegistry.getInstance().addHandler(handler);

        // The tutorial pages point at the pipette and palette buttons, so this call needs
        // initViews to have run.
        showTutorialIfNeeded();

        // Any system UI visibility change makes the renderer redo its surface setup. The call
        // passes a zero format, width and height rather than real values.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Logger.logInfo("CMFromGalleryActivity", "surfaceChanged onSystemUiVisibilityChange");
                if(renderThread != null) {
                    ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
                    if(chromaKeyRenderer != null) {
                        chromaKeyRenderer.onSurfaceChanged(0, 0, 0);
                    }
                }
            }
        });
    }

    private void showTutorialIfNeeded() {
        // Shows a two-page guide, one page on the pipette button and one on the palette button.
        if(AppPrefs.shouldShowMakeGuide(getApplicationContext()) == true) {
            MakeGuideDialog guideDialog = new MakeGuideDialog();
            guideDialog.addPage(pipetteButton, getString(R.string.tutorial_make_step1));
            guideDialog.addPage(paletteButton, getString(R.string.tutorial_make_step2));
            guideDialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The immersive flags are applied again on every focus change, whether focus is gained or
        // lost.
        getWindow().getDecorView().setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
        Logger.logInfo("CMFromGalleryActivity", "surfaceChanged onWindowFocusChanged");
    }

    @Override
    public void onBackPressed() {
        // An open pipette or palette panel is closed first, through cancelFunction, which also
        // resets the key to green. While recording, back does nothing. With saved clips it asks
        // before they are discarded.
        if(functionLayout.getVisibility() == View.VISIBLE) {
            cancelFunction();
            return;
        }
        if(!recording) {
            if(RecordClipManager.getInstance().countTempClips(true) > 0) {
                confirmFinishRecording();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.logVerbose("CMFromGalleryActivity", "onDestroy");
        HandlerRegistry.getInstance().removeHandler(handler);
        // Blocks until the render thread has ended, as described on releaseRenderThread.
        releaseRenderThread();
    }

    protected void initViews() {
        surfaceView = (GestureSurfView) findViewById(R.id.surfaceview);
        surfaceView.getHolder().addCallback(this);

        pipetteTouchImage = findViewById(R.id.img_pipette_touch);
        pipetteTouchImage.setOnTouchListener(pipetteTouchListener);

        defaultLayout = findViewById(R.id.view_default_layout);

        pipetteButton = (ImageButton) findViewById(R.id.btn_function_pipette);
        paletteButton = (ImageButton) findViewById(R.id.btn_function_palette);
        swatchVibrant = (CircleImageView) findViewById(R.id.circle_vibrant);
        swatchVibrantLight = (CircleImageView) findViewById(R.id.circle_vibrant_light);
        swatchVibrantDark = (CircleImageView) findViewById(R.id.circle_vibrant_dark);
        swatchMuted = (CircleImageView) findViewById(R.id.circle_muted);
        swatchMutedLight = (CircleImageView) findViewById(R.id.circle_muted_light);
        swatchMutedDark = (CircleImageView) findViewById(R.id.circle_muted_dark);
        eraserSeekBar = (SeekBar) findViewById(R.id.seekbar_function_eraser);
        // The slider stays disabled until selectSwatch has a swatch accepted by the renderer.
        eraserSeekBar.setEnabled(false);

        int borderWidth = DisplayUtils.dpToPx(getApplicationContext(), 2.f);
        swatchVibrant.setBorderWidth(borderWidth);
        swatchVibrantLight.setBorderWidth(borderWidth);
        swatchVibrantDark.setBorderWidth(borderWidth);
        swatchMuted.setBorderWidth(borderWidth);
        swatchMutedLight.setBorderWidth(borderWidth);
        swatchMutedDark.setBorderWidth(borderWidth);

        recordButton = (RecordButton) findViewById(R.id.btn_record_toggle);
        clipRemoverButton = (ImageButton)findViewById(R.id.btn_record_clip_remover);
        nextStepButton = (ImageButton)findViewById(R.id.btn_record_next_step);

        pipetteButton.setOnClickListener(this);
        paletteButton.setOnClickListener(this);
        swatchVibrant.setOnClickListener(this);
        swatchVibrantLight.setOnClickListener(this);
        swatchVibrantDark.setOnClickListener(this);
        swatchMuted.setOnClickListener(this);
        swatchMutedLight.setOnClickListener(this);
        swatchMutedDark.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        clipRemoverButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
        eraserSeekBar.setOnSeekBarChangeListener(this);

        recordButton.setType(0);

        functionLayout = findViewById(R.id.view_function_layout);
        paletteLayout = findViewById(R.id.view_function_palette);
        eraserLayout = findViewById(R.id.view_function_eraser);

        functionFinishButton = findViewById(R.id.btn_function_finish);
        functionImage = findViewById(R.id.img_function);
        functionSaveButton = findViewById(R.id.btn_function_save);

        functionFinishButton.setOnClickListener(this);
        functionSaveButton.setOnClickListener(this);

        // Starts with only the main controls shown. The function panel and the pipette still stay
        // hidden until setFunctionMode opens them.
        defaultLayout.setVisibility(View.VISIBLE);
        functionLayout.setVisibility(View.GONE);
        pipetteTouchImage.setVisibility(View.GONE);

        doneButton = (ImageButton)findViewById(R.id.btn_finish);
        doneButton.setOnClickListener(this);

        // With the temp directory just cleared in onCreate, this normally hides the clip remover
        // and disables the next-step button.
        updateRecordControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground always ends recording mode and tells the renderer to stop
        // recording.
        exitRecordingMode();
    }

    private void setupVideoSource() {
        Display display = getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        try {
            // getRealSize includes the system bar areas. If the method is missing at run time,
            // getSize is used instead.
            display.getRealSize(realSize);
            displayWidth = realSize.x;
            displayHeight = realSize.y;
        } catch (NoSuchMethodError e) {
            display.getSize(realSize);
            displayWidth = realSize.x;
            displayHeight = realSize.y;
        }

        //선택한 영상의 해상도, 회전값을 가져와서 세로형 영상인지 확인한다.
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // With a null URI no data source is set, and the parse block's catch leaves the size,
        // rotation and duration at 0.
        if(videoUri != null) {
            try {
                mmr.setDataSource(CMFromGalleryActivity.this, videoUri);
            } catch (Exception e) {
                toastHelper.showToastById(getApplicationContext(), android.R.string.VideoView_error_text_unknown);
                // finish only schedules the close, so the rest of this method still runs.
                finish();
            }
        }

        try {
            // The values are parsed in order. A missing or non-numeric value stops the block
            // there, so the fields after it keep 0 and duration stays 0.
            videoRotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            videoWidth = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // duration in ms, shortened by 500 ms and converted to nanoseconds
            duration = (Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) - 500) * 1000000L;
            Logger.logVerbose("CMFromGalleryActivity", "MediaMetadataRetriever ROTATION = " + videoRotation + ", DURATION = " + duration + ", HEIGHT = " + videoHeight + ", WIDTH = " + videoWidth);
        } catch (Exception e) {
        } finally {
            if(mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(renderThread == null) {
            // The same 310 is passed to listClipsInDir in goToNextStep when the recorded clips are
            // collected.
            renderThread = new RenderThread(this, surfaceView.getHolder(), videoUri, 310);
            renderThread.setDimensions(videoWidth, videoHeight, displayWidth, displayHeight, videoRotation);
            renderThread.setName("CHROMAKEY_MAKE_FROM_GALLERY");
            renderThread.start();
            // waitUntilReady blocks this thread until the render thread is ready. Only then is the
            // thread handed to the gesture surface.
            renderThread.waitUntilReady();
            surfaceView.setRenderThread(renderThread);
        }

        if(recordButton != null) {
            long maxduration = AppConstants.ConfigSource.getMaxDuration(getApplicationContext());
            // The recording cap is the video's shortened length when it is known and below the
            // configured maximum. Otherwise it is the configured maximum. For example, a 10,500 ms
            // video gives 10,000,000,000, which is used if the maximum is larger.
            if(duration != 0 && maxduration > duration) {
                recordButton.setMaxDuration(duration);
            } else {
                recordButton.setMaxDuration(maxduration);
                Logger.logInfo("CMFromGalleryActivity", "METADATA_KEY_DURATION:" + maxduration);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.logVerbose("CMFromGalleryActivity", "surfaceCreated");
        // Each surface callback is forwarded only when the thread and its renderer handler both
        // exist. Otherwise the event is dropped.
        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.onSurfaceCreated();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.logInfo("CMFromGalleryActivity", "surfaceChanged");
        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.onSurfaceChanged(format, width, height);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logDebug("CMFromGalleryActivity", "surfaceDestroyed");
        // Recording is stopped before the renderer learns that its surface is gone.
        exitRecordingMode();

        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.onSurfaceDestroyed();
            }
        }
    }

    /**
     * The button stays disabled until exitRecordingMode or updateRecordControls enables it again.
     */
    private void toggleRecording() {
        recordButton.setEnabled(false);
        // The flag is flipped here, and enterRecordingMode or exitRecordingMode then sets it again
        // explicitly.
        recording = !recording;

        if(recording) {
            enterRecordingMode();
        } else {
            exitRecordingMode();
        }
    }

    private void enterRecordingMode() {
        recording = true;

        // Hides the clip, key color and finish controls so none of them can be used while a clip
        // is being recorded. The record button stays disabled until message 1000 calls
        // updateRecordControls.
        clipRemoverButton.setVisibility(View.GONE);
        nextStepButton.setVisibility(View.INVISIBLE);
        pipetteButton.setVisibility(View.INVISIBLE);
        paletteButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.INVISIBLE);

        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.setRecording(true);
            }
        }
    }

    private void exitRecordingMode() {
        recording = false;

        // The clip remover and next-step button are not restored here. updateRecordControls does
        // that after message 1001 or 1007.
        pipetteButton.setVisibility(View.VISIBLE);
        paletteButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        recordButton.setEnabled(true);

        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.setRecording(false);
            }
        }
    }

    private void updateRecordControls() {
        // Also re-enables the record button that toggleRecording disabled.
        recordButton.setEnabled(true);
        recordButton.setRecordingEnabled(recording);

        if(!recording) {
            // Counted from the temp directory, so a clip shows up only once the renderer has saved
            // it.
            int clipsCount = RecordClipManager.getInstance().countTempClips(true);

            clipRemoverButton.setVisibility(clipsCount > 0 ? View.VISIBLE : View.GONE);
            nextStepButton.setVisibility(View.VISIBLE);
            // Next step needs at least one clip. onClick also checks the 3 second minimum.
            nextStepButton.setEnabled(clipsCount > 0 ? true : false);
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    private void confirmDeleteLastClip() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.last_clip_delete_alert, R.string.ok, R.string.cancel);

        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    if(renderThread != null) {
                        ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
                        if(chromaKeyRenderer != null) {
                            // Only the renderer is asked to drop the clip. The record button and
                            // clip controls change when message 1003 comes back.
                            chromaKeyRenderer.undoClip();
                        }
                    }
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    @SuppressLint("StaticFieldLeak")
    private void goToNextStep() {
        Logger.logVerbose("CMFromGalleryActivity", "nextStepVideo");
        // Joins the recorded clips off the UI thread while a progress dialog is shown. It returns
        // the output path, or null when no file was written.
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog progressDialog;
            private boolean shouldDismiss = true;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = ProgressDialog.newInstance(R.string.make_chromakey_processing);
                progressDialog.show(CMFromGalleryActivity.this.getSupportFragmentManager(), null);
            }

            @Override
            protected String doInBackground(Void... params) {
                String absFilePath = null;

                // Waits 500 ms before the clip directory is listed.
                SystemClock.sleep(500);

                // The output gets a unique name in the chroma key root directory. The clips are
                // read from the temp clip listing.
                File dstFile = new File(FileUtils.createUniqueFilePath(RecordClipManager.getInstance().getRootChromakeyDir(), ".mp4"));
                File[] inputFiles = RecordClipManager.getInstance().listClipsInDir(true, 310);
                if(inputFiles != null && inputFiles.length > 0) {
                    try {
                        ArrayList<Movie> movies = new ArrayList<Movie>();
                        LinkedList<Track> videoTracks = new LinkedList<Track>();
                        LinkedList<Track> audioTracks = new LinkedList<Track>();
                        double video_duration = 0L;
                        double audio_duration = 0L;
                        // Each clip is parsed into a Movie in listing order, and that order is the
                        // order the clips are joined in.
                        for(int i =0; i < inputFiles.length; i++) {
                            Movie movie = MovieCreator.build(inputFiles[i].getAbsolutePath());
                            movies.add(movie);
                        }

                        // Tracks are sorted by handler type: "vide" tracks go to the video list
                        // and "soun" tracks to the audio list. Tracks of any other type are
                        // ignored.
                        for (Movie m : movies) {
                            for (Track t : m.getTracks()) {
                                if (t.getHandler().equals("vide")) {
                                    for (long deltas : t.getSampleDurations()) {
                                        video_duration += (double) deltas / t.getTrackMetaData().getTimescale();
                                    }
                                    videoTracks.add(t);
                                }
                                if (t.getHandler().equals("soun")) {
                                    for (long deltas : t.getSampleDurations()) {
                                        audio_duration += (double) deltas / t.getTrackMetaData().getTimescale();
                                    }
                                    audioTracks.add(t);
                                }
                            }
                        }

                        Movie result = new Movie();
                        File tempResultVideo = new File(AppConstants.tempDirectory, "concat_video");
                        // The temp files of an earlier run are removed first, so that neither
                        // their old tail nor their old sound gets into this one.
                        tempResultVideo.delete();
                        if (videoTracks.size() > 0) {
                            // AppendTrack puts all video tracks end to end in one track, which is
                            // written alone to a temp MP4.
                            Track append = new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()]));
                            result.addTrack(append);

                            Container out = new DefaultMp4Builder().build(result);

                            FileChannel fc = new RandomAccessFile(tempResultVideo, "rw").getChannel();
                            try {
                                out.writeContainer(fc);
                            } finally {
                                fc.close();
                            }
                        }

                        result = new Movie();
                        File tempResultAudio = new File(AppConstants.tempDirectory, "concat_audio");
                        // The audio temp file goes through the same delete-then-write step as the
                        // video one.
                        tempResultAudio.delete();
                        if (audioTracks.size() > 0) {
                            Track append = new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()]));
                            result.addTrack(append);
                            Container out = new DefaultMp4Builder().build(result);

                            FileChannel fc = new RandomAccessFile(tempResultAudio, "rw").getChannel();
                            try {
                                out.writeContainer(fc);
                            } finally {
                                fc.close();
                            }
                        }

                        // The final file is written only when a joined video exists. Its sound
                        // tracks are taken from the joined audio file. With no video tracks
                        // nothing is written, and the task returns null.
                        if (tempResultVideo.exists()) {
                            Movie finalResult = MovieCreator.build(tempResultVideo.getAbsolutePath());
                            if (tempResultAudio.exists()) {
                                Movie audioMovie = MovieCreator.build(tempResultAudio.getAbsolutePath());
                                for(Track t : audioMovie.getTracks()) {
                                    if (t.getHandler().equals("soun")) {
                                        finalResult.addTrack(t);
                                    }
                                }
                            }
                            Container out = new DefaultMp4Builder().build(finalResult);
                            FileChannel fc = new RandomAccessFile(dstFile, "rw").getChannel();
                            try {
                                out.writeContainer(fc);
                            } finally {
                                fc.close();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A part-written result is not handed on as a made chroma key.
                        dstFile.delete();
                    }
                }

                // Any run that did not leave a file, whether from no clips, no video track or a
                // failure, returns null.
                if(dstFile.exists()) {
                    absFilePath = dstFile.getAbsolutePath();
                }

                return absFilePath;
            }

            @Override
            protected void onPostExecute(String outputPath) {
                super.onPostExecute(outputPath);

                // The dialog is dismissed only while it is still attached to the fragment manager.
                if (progressDialog.isAdded()) {
                    progressDialog.dismiss();
                }

                // A null or empty path shows a generic error, and the activity stays open so the
                // clips are kept.
                if(TextUtils.isEmpty(outputPath)) {
                    toastHelper.showToastById(getApplicationContext(), R.string.error_unknown);
                } else {
                    // On success the player gets the file path, this activity finishes, and the
                    // new file is passed to MediaScanUtils.scanFile.
                    Intent playerIntent = new Intent(CMFromGalleryActivity.this, PlayerActivity.class);
                    playerIntent.putExtra("data", outputPath);
                    playerIntent.putExtra("type", 0);
                    startActivity(playerIntent);
                    finish();

                    MediaScanUtils.scanFile(CMFromGalleryActivity.this, new File(outputPath));
                }
            }
        }.execute();
    }

    /**
     * stopLooper(), then join, blocks the calling thread until rendering ends. The field is cleared
     * only when a renderer handler existed.
     */
    private void releaseRenderThread() {
        if(renderThread != null) {
            ChromaKeyRenderer chromaKeyRenderer = renderThread.getHandler();
            if(chromaKeyRenderer != null) {
                chromaKeyRenderer.stopLooper();
                try {
                    renderThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                renderThread = null;
            }
        }
    }

    private void confirmFinishRecording() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.record_finish_alert, R.string.ok, R.string.cancel);

        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming discards every temp clip before closing. Cancel keeps both the clips
                // and the activity.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    RecordClipManager.getInstance().clearTempChromakeyDir();
                    finish();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The message codes are those sent through the registered handler: recording start, stop
        // and progress, clip removed, next step, frame time, shutdown, media errors and low
        // storage. The method always returns false.
        switch(msg.what) {
            case 1000: {
                // obj carries the segment start time as a Long. The record button starts a segment
                // there, and updateRecordControls re-enables it.
                long timestamp = (Long) msg.obj;
                Logger.logVerbose("CMFromGalleryActivity", "EventHandler.RECORD_START:" + timestamp);

                if(recordButton != null) {
                    recordButton.startSegment(timestamp);
                }
                updateRecordControls();
                break;
            }

            case 1002: {
                // Only the progress shown on the record button changes; the other controls stay as
                // they are.
                long duration = (Long) msg.obj;
                if(recordButton != null){
                    recordButton.setProgress(duration);
                }
                break;
            }

            case 1001: {
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.RECORD_STOP");
                if(recordButton != null) {
                    // Closes the current segment on the button, then brings back the clip remover
                    // and next-step button.
                    recordButton.addSegmentEnd();
                }
                updateRecordControls();
                break;
            }

            case 1004: {
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.RECORD_NEXT_STEP");
                goToNextStep();
                break;
            }

            case 1006: {
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.RECORD_GET_TIMESTAMP");
                long timestamp = (Long)msg.obj;
                // arg1 == 1 routes to the palette. Any other value routes to the pipette.
                if(msg.arg1 == 1) {
                    paletteAt(timestamp);
                } else {
                    pipetteAt(timestamp);
                }
                break;
            }

            case 1003: {
                Logger.logVerbose("CMFromGalleryActivity", "EventHandler.RECORD_CLIP_REMOVED");
                if(recordButton != null) {
                    recordButton.undoSegment();
                }
                updateRecordControls();
                break;
            }

            case 2000: {
                // Only logged; no state changes.
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.RECORD_SHUTDOWN");
                break;
            }

            case 4000:
            case 4001:
            case 4002: {
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.MEDIA_ERROR");
                // obj holds the error text. The activity closes after showing it.
                toastHelper.showToast(getApplicationContext(), (String)msg.obj);
                finish();
                break;
            }

            case 1007: {
                Logger.logDebug("CMFromGalleryActivity", "EventHandler.RECORD_ERROR_NOT_ENOUGH_STORAGE");
                // Recording ends and the controls are refreshed before the storage error toast is
                // shown.
                exitRecordingMode();
                updateRecordControls();
                toastHelper.showToastById(getApplicationContext(), R.string.error_not_enough_storage);
                break;
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every change, including the setProgress(30) in selectSwatch, and always pairs
        // the value with the chromaColor field.
        if(renderThread != null) {
            renderThread.setColorThreshold(chromaColor, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final value again when the user lets go of the slider.
        if(renderThread != null) {
            renderThread.setColorThreshold(chromaColor, seekBar.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each tap is routed by view id. The finish button follows the same clip check as back,
        // but without the recording guard.
        if (id == R.id.btn_record_toggle) {
            toggleRecording();
        } else if (id == R.id.btn_record_clip_remover) {
            confirmDeleteLastClip();
        } else if (id == R.id.btn_record_next_step) {
            // at least 3 seconds (in nanoseconds) must be recorded
            if (recordButton != null && recordButton.getTotalDuration() >= 3000000000L) {
                goToNextStep();
            } else {
                toastHelper.showToastById(getApplicationContext(), R.string.error_little_more_record);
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
            closeFunction();

        } else if (id == R.id.btn_finish) {
            // Finishing with saved clips asks first, because confirming deletes them.
            if (RecordClipManager.getInstance().countTempClips(true) > 0) {
                confirmFinishRecording();
            } else {
                finish();
            }
        }
    }

    /**
     * Index 0 to 5 picks a swatch in the order vibrant, light vibrant, dark vibrant, muted, light
     * muted, dark muted. Any other index toggles nothing and sends green.
     */
    private void selectSwatch(int index) {
        int chromaColor = Color.GREEN;
        CircleImageView swatchSelected = null;
        switch (index) {
            case 0: {
                chromaColor = swatchVibrant.getCircleBackgroundColor();
                // Only the tapped swatch is toggled, so several can be checked at once. For
                // example, tapping vibrant and then muted leaves both checked with the muted color
                // as the key.
                swatchVibrant.setChecked(!swatchVibrant.isChecked());
                swatchSelected = swatchVibrant;
                break;
            }
            case 1: {
                chromaColor = swatchVibrantLight.getCircleBackgroundColor();
                swatchVibrantLight.setChecked(!swatchVibrantLight.isChecked());
                swatchSelected = swatchVibrantLight;
                break;
            }
            case 2: {
                chromaColor = swatchVibrantDark.getCircleBackgroundColor();
                swatchVibrantDark.setChecked(!swatchVibrantDark.isChecked());
                swatchSelected = swatchVibrantDark;
                break;
            }
            case 3: {
                chromaColor = swatchMuted.getCircleBackgroundColor();
                swatchMuted.setChecked(!swatchMuted.isChecked());
                swatchSelected = swatchMuted;
                break;
            }
            case 4: {
                chromaColor = swatchMutedLight.getCircleBackgroundColor();
                swatchMutedLight.setChecked(!swatchMutedLight.isChecked());
                swatchSelected = swatchMutedLight;
                break;
            }
            case 5: {
                chromaColor = swatchMutedDark.getCircleBackgroundColor();
                swatchMutedDark.setChecked(!swatchMutedDark.isChecked());
                swatchSelected = swatchMutedDark;
                break;
            }
            default: break;
        }

        // The color is sent whether the tap checks or unchecks the swatch. A rejected color flips
        // the swatch back and leaves the slider and field unchanged.
        boolean success = renderThread.setChromaKeyColor(chromaColor);
        if(success == false) {
            toastHelper.showToastById(this, R.string.error_palette);
            if(swatchSelected != null) {
                swatchSelected.setChecked(!swatchSelected.isChecked());
            }
            return;
        }
        // The slider is enabled while at least one swatch is checked.
        eraserSeekBar.setEnabled(swatchVibrant.isChecked() || swatchVibrantDark.isChecked() || swatchVibrantLight.isChecked() || swatchMuted.isChecked() || swatchMutedDark.isChecked() || swatchMutedLight.isChecked());
        // The field is assigned before setProgress below, so the onProgressChanged that the reset
        // may trigger already sends the new color to setColorThreshold.
        this.chromaColor = chromaColor;
        // Each accepted swatch resets the threshold to 30.
        eraserSeekBar.setProgress(30);
    }

    /**
     * Mode 0 is the pipette and mode 1 is the palette. Any other value closes the panel. Both
     * modes ask the renderer for the current frame time, which comes back as message 1006.
     */
    private void setFunctionMode(int mode) {
        // Every call first hides all panel parts, then shows the ones the mode needs.
        pipetteTouchImage.setVisibility(View.GONE);
        paletteLayout.setVisibility(View.GONE);
        defaultLayout.setVisibility(View.GONE);
        functionLayout.setVisibility(View.VISIBLE);

        if(mode == 0) {
            // The old still is cleared, and the still view stays hidden until pipetteAt loads a
            // new frame for the current time.
            pipetteTouchImage.setImageDrawable(null);

            eraserLayout.setVisibility(View.GONE);
            functionImage.setImageResource(R.drawable.ic_btn_spoid);

            if(renderThread != null) {
                // The frame is refreshed before the frame time is requested.
                renderThread.refreshFrame();
                ChromaKeyRenderer chromakey = renderThread.getHandler();
                if(chromakey != null) {
                    chromakey.requestFrameTimestamp(false);
                }
            }

        } else if(mode == 1) {
            showView(paletteLayout, true);
            showView(eraserLayout, true);
            functionImage.setImageResource(R.drawable.img_palette);

            // The swatches start hidden and unchecked until paletteAt fills in the ones the
            // current frame yields.
            swatchVibrant.setVisibility(View.INVISIBLE);
            swatchVibrantLight.setVisibility(View.INVISIBLE);
            swatchVibrantDark.setVisibility(View.INVISIBLE);
            swatchMuted.setVisibility(View.INVISIBLE);
            swatchMutedLight.setVisibility(View.INVISIBLE);
            swatchMutedDark.setVisibility(View.INVISIBLE);
            swatchVibrant.setChecked(false);
            swatchVibrantLight.setChecked(false);
            swatchVibrantDark.setChecked(false);
            swatchMuted.setChecked(false);
            swatchMutedLight.setChecked(false);
            swatchMutedDark.setChecked(false);

            if(renderThread != null) {
                renderThread.refreshFrame();
                ChromaKeyRenderer chromakey = renderThread.getHandler();
                if(chromakey != null) {
                    chromakey.requestFrameTimestamp(true);
                }
            }
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);
        }
    }

    private void showView(View v, boolean withAnimation) {
        if(withAnimation) {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            v.startAnimation(animation);
        }
        v.setVisibility(View.VISIBLE);
    }

    private void cancelFunction() {
        // The frame is refreshed only when the palette panel is open and no pipette still is
        // shown, that is, in palette mode.
        if((pipetteTouchImage.getVisibility() != View.VISIBLE) && (paletteLayout.getVisibility() == View.VISIBLE)) {
            renderThread.refreshFrame();
        }
        setFunctionMode(-1);
        // Cancel sets the key color back to green. This expects renderThread to be set.
        renderThread.setChromaKeyColor(Color.GREEN);
    }

    private void closeFunction() {
        // Save and cancel both end in setFunctionMode(-1). Save skips the frame refresh and keeps
        // the key color just chosen.
        setFunctionMode(-1);
    }

    /**
     * Loads the frame at the renderer's time, turns it upright and scales it to cover the screen,
     * then shows it so a tap can pick a pixel.
     */
    private void pipetteAt(long ts) {
        Logger.logVerbose("CMFromGalleryActivity", "[GALLERY][onPipette] " + ts);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap frame = null;

        try {
            mmr.setDataSource(CMFromGalleryActivity.this, videoUri);
            // The time goes straight to getFrameAtTime, which takes microseconds.
            frame = mmr.getFrameAtTime(ts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a frame at this time no still is shown, and the panel stays open to cancel.
        if(frame == null) {
            return;
        }

        Matrix matrix = new Matrix();
        // A video stored wider than tall with rotation 0 or 180 is turned 90 degrees to portrait.
        // Other rotations are left as decoded.
        if(videoWidth > videoHeight && (videoRotation == 0 || videoRotation == 180)) {
            matrix.postRotate(90.0f);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
        int rotatedImgWidth = rotatedBitmap.getWidth();
        int rotatedImgHeight = rotatedBitmap.getHeight();

        float xscale = displayWidth / (float)rotatedImgWidth;
        float yscale = displayHeight / (float)rotatedImgHeight;
        int toWidth = 0;
        int toHeight = 0;
        // Uses the larger of the two scale factors, so the image covers the display and may
        // overflow on one side. For example, a 1080x1080 frame on a 1080x1920 display gives xscale
        // 1.0 and yscale about 1.78, so the still becomes 1920x1920.
        if(xscale > yscale) {
            toWidth = displayWidth;
            toHeight = (int)(rotatedImgHeight * xscale);
        } else {
            toWidth = (int)(rotatedImgWidth * yscale);
            toHeight = displayHeight;
        }
        Logger.logVerbose("CMFromGalleryActivity", "[GALLERY][onPipette] DISPLAY WXH = " + displayWidth + " X " + displayHeight + ", TO WXH = " + toWidth + " X " + toHeight);
        rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, toWidth, toHeight, false);

        pipetteTouchImage.setVisibility(View.VISIBLE);
        ImageLoader.with(CMFromGalleryActivity.this).load(rotatedBitmap).into(pipetteTouchImage);
    }

    /**
     * Reads the same frame as the pipette and lets Palette pick up to six swatch colors for it.
     */
    private void paletteAt(long ts) {
        Logger.logInfo("CMFromGalleryActivity", "[onPalette]");
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap frame = null;

        try {
            mmr.setDataSource(CMFromGalleryActivity.this, videoUri);
            frame = mmr.getFrameAtTime(ts);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Without a frame at this time the swatches stay hidden.
        if(frame == null) {
            return;
        }

        // Generation runs asynchronously. Each missing swatch is set to GONE and each found one is
        // shown with its RGB color.
        Palette.from(frame).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                Palette.Swatch s = palette.getVibrantSwatch();
                if(s != null) {
                    swatchVibrant.setVisibility(View.VISIBLE);
                    swatchVibrant.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchVibrant.setVisibility(View.GONE);
                }

                s = palette.getLightVibrantSwatch();
                if(s != null) {
                    swatchVibrantLight.setVisibility(View.VISIBLE);
                    swatchVibrantLight.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchVibrantLight.setVisibility(View.GONE);
                }

                s = palette.getDarkVibrantSwatch();
                if(s != null) {
                    swatchVibrantDark.setVisibility(View.VISIBLE);
                    swatchVibrantDark.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchVibrantDark.setVisibility(View.GONE);
                }

                s = palette.getMutedSwatch();
                if(s != null) {
                    swatchMuted.setVisibility(View.VISIBLE);
                    swatchMuted.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchMuted.setVisibility(View.GONE);
                }

                s = palette.getLightMutedSwatch();
                if(s != null) {
                    swatchMutedLight.setVisibility(View.VISIBLE);
                    swatchMutedLight.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchMutedLight.setVisibility(View.GONE);
                }

                s = palette.getDarkMutedSwatch();
                if(s != null) {
                    swatchMutedDark.setVisibility(View.VISIBLE);
                    swatchMutedDark.setCircleBackgroundColor(s.getRgb());
                } else {
                    swatchMutedDark.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Turns a tap on the still into a key color: it maps the touch through the inverse image
     * matrix into bitmap pixels, clamps it to the edges and sends that pixel to the renderer.
     */
    private View.OnTouchListener pipetteTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float touchX = event.getX();
            float touchY = event.getY();

            float[] pts = {
                    touchX, touchY
            };

            Matrix matrix = new Matrix();
            ImageView iv = (ImageView)v;
            Matrix imgMatrix = iv.getImageMatrix();
            // The inverse of the view's image matrix maps view coordinates back to bitmap
            // coordinates, undoing any scaling or offset the view applied.
            imgMatrix.invert(matrix);
            matrix.mapPoints(pts);

            int bitmapPixelX = (int)pts[0];
            int bitmapPixelY = (int)pts[1];

            Drawable imgDrawable = iv.getDrawable();
            if(imgDrawable != null) {
                // The drawable is cast to BitmapDrawable directly.
                Bitmap bitmap = ((BitmapDrawable)imgDrawable).getBitmap();//bitmap does not have any rotate

                // Points outside the bitmap are clamped to the nearest edge. For example, x = -3
                // becomes 0 and x = width + 5 becomes width - 1.
                if(bitmapPixelX < 0) {
                    bitmapPixelX = 0;

                } else if(bitmapPixelX > bitmap.getWidth() - 1) {
                    bitmapPixelX = bitmap.getWidth() - 1;
                }

                if(bitmapPixelY < 0) {
                    bitmapPixelY = 0;
                } else if(bitmapPixelY > bitmap.getHeight() - 1) {
                    bitmapPixelY = bitmap.getHeight() - 1;
                }

                int pixel = bitmap.getPixel(bitmapPixelX, bitmapPixelY);
                boolean result = renderThread.setChromaKeyColor(pixel);
                // The panel closes whether or not the color was accepted. A rejected color only
                // shows a toast, and the key stays unchanged.
                closeFunction();
                if(!result) {
                    toastHelper.showToastById(CMFromGalleryActivity.this, R.string.error_palette);
                }
            }
            // Returning false leaves the touch unconsumed.
            return false;
        }
    };
}
