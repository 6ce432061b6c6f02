/*
 * Plays one video file, given by the "data" extra, through ExoPlayerWrapper on a RatioSurfaceView,
 * with a seek bar, elapsed and remaining time, and actions to share, delete, open the recording
 * screen or trim. While playing, a handler message that reposts itself every 500 ms moves the seek
 * bar and time labels, and player state callbacks set the bar's range when the video is ready and
 * pin it at the end. Trimming is a mode shown by swapping two command layouts, and back or home
 * while it is open goes through confirmCancelTrimming. Saving a trim runs ffmpeg over the chosen
 * range, then reopens this activity on the result and finishes the current one. The "type" extra
 * sets the title, whether the shoot button shows, whether deletion removes bookmarks, and which
 * folders trim output goes to.
 */
package com.cyrono.gommeme.main.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.bookmark.BookmarkManager;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.ffmpeg.FfmpegCallback;
import com.cyrono.gommeme.ffmpeg.FfmpegRunner;
import com.cyrono.gommeme.ffmpeg.FfmpegTask;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.loading.ProgressDialog;
import com.cyrono.gommeme.loading.SingleChoiceDialog;
import com.cyrono.gommeme.main.BaseActivity;
import com.cyrono.gommeme.record.RecordingActivity;
import com.cyrono.gommeme.util.FileUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.MediaScanUtils;
import com.cyrono.gommeme.util.ShareUtils;
import com.cyrono.gommeme.util.TimeUtils;
import com.cyrono.gommeme.util.TintUtils;
import com.cyrono.gommeme.util.ToastHelper;
import com.cyrono.gommeme.util.WeakCallbackHandler;
import com.cyrono.gommeme.views.RatioSurfaceView;
import com.cyrono.gommeme.views.trimmer.TrimmingView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PlayerActivity extends BaseActivity implements Handler.Callback, View.OnClickListener, Player.EventListener {
    private TextView titleText;
    private RatioSurfaceView surfaceView;

    /**
     * Owns the playback. It is created in initViews, shared with trimmingView, and released in
     * onDestroy.
     */
    private ExoPlayerWrapper player;

    private View normalCommandLayout;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView remainingText;
    private ImageButton playPauseButton;
    private Button shootButton;

    private View trimmingCommandLayout;
    private TrimmingView trimmingView;
    private Button trimOkButton;

    /**
     * Read from the "type" extra, defaulting to 3. Values 0 and 1 show the shoot button and drop
     * bookmarks on delete. Values 2 and 3 send trim output to the export folders, and every other
     * value falls back to the "my project" title.
     */
    private int type;
    private String videoPath;
    /**
     * Set when a seek-bar drag starts during playback, so that playback resumes when the drag
     * ends. It is cleared once used.
     */
    private boolean resumeAfterSeek;
    /**
     * Holds the running trim job from trimVideo until onFinish releases it and sets it to null.
     */
    private FfmpegTask ffmpegTask;

    /**
     * Carries the 1000 tick message. play() posts it, and pause(), the ENDED state and onDestroy
     * remove it.
     */
    private WeakCallbackHandler<PlayerActivity> handler = new WeakCallbackHandler<>(this);
    private ToastHelper toastHelper = new ToastHelper();

    @Override
    public boolean handleMessage(Message message) {
        // Each tick refreshes the labels and the bar, then reposts message 1000 after 500 ms. The
        // chain therefore runs until something removes the message.
        updateTimeText();
        int position = getCurrentPosition();

        seekBar.setProgress(position);
        handler.sendEmptyMessageDelayed(1000, 500);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        videoPath = getIntent().getStringExtra("data");
        // With no extra, type is 3. That shows the "my project" title, hides the shoot button and
        // sends trim output to the export folders.
        type = getIntent().getIntExtra("type", 3);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isTrimming()) {
                confirmCancelTrimming();
            } else {
                finish();
            }
        }
        // After home is handled, the call still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback and stops ticks. Nothing restarts play on resume, so
        // the user must press play.
        pause();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        surfaceView = (RatioSurfaceView) findViewById(R.id.surfaceview);

        player = new ExoPlayerWrapper(this);
        player.setVideoView(surfaceView);
        // The same underlying player is handed to the surface view and, below, to trimmingView, so
        // all three act on one playback.
        surfaceView.setSimpleExoPlayer(player.getPlayer());

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        timeText = (TextView) findViewById(R.id.txt_time);
        remainingText = (TextView) findViewById(R.id.txt_remaining);
        playPauseButton = (ImageButton) findViewById(R.id.btn_play_pause);
        shootButton = (Button) findViewById(R.id.btn_shoot);

        TintUtils.tintSeekBar(seekBar, Color.WHITE);

        surfaceView.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        shootButton.setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        findViewById(R.id.btn_trim).setOnClickListener(this);

        // Type 0 and type 1 differ only in title. Type 2 and any other value both hide the shoot
        // button.
        if (type == 0) {
            titleText.setText(R.string.make_chromakey_success);
            shootButton.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            titleText.setText(R.string.complete);
            shootButton.setVisibility(View.GONE);
        } else if (type == 1) {
            titleText.setText(R.string.make_chromakey_preview);
            shootButton.setVisibility(View.VISIBLE);
        } else {
            titleText.setText(R.string.my_project);
            shootButton.setVisibility(View.GONE);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The programmatic setProgress calls from the tick and state
                // callbacks arrive with fromUser false and do not feed back into seekTo.
                if (fromUser) {
                    seekTo(progress);
                    updateTimeText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Remembers whether the video was playing before the drag pauses it, so
                // onStopTrackingTouch restores the state the user had.
                if (isPlaying()) {
                    resumeAfterSeek = true;
                }
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once more to the final thumb position, in case the last progress change
                // was skipped.
                seekTo(seekBar.getProgress());
                updateTimeText();

                if (resumeAfterSeek) {
                    resumeAfterSeek = false;
                    play();
                }
            }
        });

        normalCommandLayout = findViewById(R.id.lin_normal_command);
        trimmingCommandLayout = findViewById(R.id.lin_trimming_command);
        trimmingView = (TrimmingView) findViewById(R.id.timeline);
        // The trimming view gets the player here, but stays hidden until showTrimming makes its
        // layout visible.
        trimmingView.setPlayer(player);

        trimOkButton = (Button) findViewById(R.id.btn_trim_ok);
        trimOkButton.setOnClickListener(this);

        normalCommandLayout.setVisibility(View.VISIBLE);
        // The screen starts in normal mode. isTrimming reads this visibility as the mode flag.
        trimmingCommandLayout.setVisibility(View.INVISIBLE);

        loadVideo(videoPath);
    }

    private void loadVideo(String data) {
        videoPath = data;
        // loadVideo is called from initViews on the UI thread, so this Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose("PlayerActivity", "prepared:" + videoPath);
                player.prepareVideo(Uri.parse(videoPath));
                // Prepares and pauses at once, so the video waits at the start instead of playing
                // by itself.
                player.pause();
                // Removing before adding keeps this activity registered only once if loadVideo
                // runs again.
                player.removeListener(PlayerActivity.this);
                player.addListener(PlayerActivity.this);
            }
        });
    }

    private void seekTo(int time) {
        player.seekTo(time);
        Logger.logVerbose("PlayerActivity", "seekTo:" + time);
    }

    /**
     * The playback position, in the same units as seekTo and the seek bar.
     */
    private int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    private int getDuration() {
        return player.getDuration();
    }

    private void updateTimeText() {
        int position = getCurrentPosition();
        int duration = getDuration();

        String valueText = TimeUtils.formatDuration(position, true);
        timeText.setText(valueText);

        // Remaining time is duration minus position. For example, position 12000 and duration
        // 45000 show 33000 as "-" plus its formatted value.
        String remainingTimeText = TimeUtils.formatDuration(duration - position, true);
        remainingText.setText("-" + remainingTimeText);
    }

    private void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void play() {
        if (!isPlaying()) {
            // After the video has ended, play restarts from 0 instead of at the end.
            if (player.isEnded()) {
                seekTo(0);
            }
            player.play();
            // In trimming mode, the trimming view's own playback is started alongside the player.
            if (isTrimming()) {
                trimmingView.start();
            }
        }

        playPauseButton.setImageResource(R.drawable.pause);

        // Removing before sending keeps a single tick chain. Pressing play while already playing
        // does not start a second 500 ms loop.
        handler.removeMessages(1000);
        handler.sendEmptyMessage(1000);
    }

    private void pause() {
        player.pause();
        // The trimming view is paused even outside trimming mode. This lets pause() serve both
        // modes.
        trimmingView.pause();

        playPauseButton.setImageResource(R.drawable.play);

        handler.removeMessages(1000);
    }

    private boolean isPlaying() {
        return player.isPlaying();
    }

    private void showDeleteDialog() {
        // Reuses a delete dialog already shown under this tag. The listener below is set in both
        // cases, so a reused dialog still reports here.
        ConfirmDialog dialog = (ConfirmDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_DELETE");
        if (dialog == null) {
            dialog = ConfirmDialog.newInstanceWithOptions(0, R.string.file_delete_alert, R.string.delete, R.string.cancel, false);
            dialog.show(getSupportFragmentManager(), "TAG_DIALOG_DELETE");
        }

        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only types 0 and 1 remove the path from bookmarks. For every type the file
                    // is deleted and its media-store entry removed before the screen closes.
                    if (type == 0 || type == 1) {
                        BookmarkManager.getInstance().removeBookmarks(new String[]{videoPath});
                    }
                    FileUtils.deleteFile(videoPath);
                    MediaScanUtils.deleteMediaByPaths(PlayerActivity.this, videoPath);

                    finish();
                }

                dialogInterface.dismiss();
            }
        });
    }

    private void showTrimming() {
        Logger.logInfo("PlayerActivity", "showTrimming getDuration:" + getDuration());
        // Trimming needs a duration of at least 3500, in the player's units. A 3000 video only
        // gets the "not supported" toast.
        if (getDuration() >= 3500) {
            normalCommandLayout.setVisibility(View.INVISIBLE);
            playPauseButton.setVisibility(View.INVISIBLE);
            trimmingCommandLayout.setVisibility(View.VISIBLE);

            trimOkButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom));
            trimOkButton.setVisibility(View.VISIBLE);

            // Hands the path and duration to the trimming view, then plays from 0 with the
            // trimming view running in step.
            trimmingView.setVideoSource(videoPath, getDuration());
            seekTo(0);
            player.play();
            trimmingView.start();
        } else {
            toastHelper.showToastById(getApplicationContext(), R.string.trimming_not_supported_duration);
        }
    }

    private void confirmCancelTrimming() {
        long maxDuration = trimmingView.getMaxDuration();
        int timelineFrom = trimmingView.getStartTime();
        int timelineTo = trimmingView.getEndTime();

        // Asks first only when the range was changed. With max 45000, a range 0 to 45000 exits
        // quietly. A range 0 to 40000, or any start above 0, shows the "not saved" dialog.
        if (timelineFrom > 0 || maxDuration != (timelineTo - timelineFrom)) {
            ConfirmDialog dialog1 = (ConfirmDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_TRIM_NOT_SAVE");
            if (dialog1 == null) {
                dialog1 = ConfirmDialog.newInstanceWithOptions(0, R.string.trimming_not_saved, R.string.ok, R.string.cancel, false);
                dialog1.show(getSupportFragmentManager(), "TAG_DIALOG_TRIM_NOT_SAVE");
            }

            dialog1.setClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Cancel only dismisses the dialog, so the trimming mode stays open.
                        hideTrimming();
                    }

                    dialogInterface.dismiss();
                }
            });
        } else {
            hideTrimming();
        }
    }

    private void hideTrimming() {
        normalCommandLayout.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        trimmingCommandLayout.setVisibility(View.INVISIBLE);

        trimOkButton.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom));
        trimOkButton.setVisibility(View.GONE);

        // Leaving trimming resets the bar and the player to 0 and pauses, so the normal view
        // starts from the beginning.
        seekBar.setProgress(0);
        seekTo(0);
        pause();
        trimmingView.pause();
    }

    private void saveTrimming() {
        int timelineFrom = trimmingView.getStartTime();
        int timelineTo = trimmingView.getEndTime();

        Logger.logInfo("PlayerActivity", "saveTrimming to:" + timelineFrom + " from:" + timelineTo + " duration:" + getDuration());

        // Compares end and duration after integer division by 100, so small differences count as
        // untouched. End 44950 against duration 44999 gives 449 on both sides, and the mode closes
        // without saving.
        if (timelineFrom == 0 && (timelineTo/100) == (getDuration()/100)) {
            hideTrimming();
        } else {
            SingleChoiceDialog dialog1 = (SingleChoiceDialog) getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_ORIGINAL_SOURCE_KEEP");
            if (dialog1 == null) {
                String[] data = new String[2];
                data[0] = getResources().getString(R.string.trimming_save_new_file);
                data[1] = getResources().getString(R.string.trimming_save_replace_file);

                dialog1 = SingleChoiceDialog.newInstance(R.string.trimming_save_title, data);
                dialog1.show(getSupportFragmentManager(), "TAG_DIALOG_ORIGINAL_SOURCE_KEEP");
            }
            // Set on a dialog found under the tag too, so that its choice reaches this screen.
            dialog1.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // Choice 0 keeps the original and writes a new file. Any other choice replaces
                    // the current file.
                    if (which == 0) {
                        trimVideo(false);
                    } else {
                        trimVideo(true);
                    }
                    // The trim mode closes at once, while the ffmpeg job carries on alone and
                    // later replaces this screen.
                    hideTrimming();
                    dialogInterface.dismiss();
                }
            });
        }
    }

    private File createWorkFile() {
        // Types 2 and 3 place the work file under exportDir, and all other types under videoDir,
        // each as a new .mp4 path.
        return type != 2 && type != 3 ? new File(FileUtils.createUniqueFilePath(AppConstants.videoDir, ".mp4")) : new File(FileUtils.createUniqueFilePath(AppConstants.exportDir, ".mp4"));
    }

    private File createOutputFile() {
        // Types 2 and 3 write under tempExportDir, and all other types under videoDir.
        return type != 2 && type != 3 ? new File(FileUtils.createUniqueFilePath(AppConstants.videoDir, ".mp4")) : new File(FileUtils.createUniqueFilePath(AppConstants.tempExportDir, ".mp4"));
    }

    private void trimVideo(final boolean replace) {
        // Only the player is paused here. hideTrimming, called right after by the dialog, resets
        // the rest of the screen.
        player.pause();

        int timelineFrom = trimmingView.getStartTime();
        int timelineTo = trimmingView.getEndTime();

        final File saveFile;
        if (replace) {
            // Replace writes first to a work file under videoDir or exportDir, and onFinish then
            // copies it over the current file. Keep-original writes straight to a new file under
            // videoDir or tempExportDir.
            saveFile = createWorkFile();
        } else {
            saveFile = createOutputFile();
        }

        final File sourceFile = saveFile;

        // The trimming view's times are divided by 1000 to give seconds for ffmpeg. A start of
        // 2500 and an end of 9000 give a start of 2.5 and a length of 6.5.
        float startPosition = (timelineFrom / 1000.0f);
        float length = ((timelineTo - timelineFrom) / 1000.0f);

        Logger.logVerbose("PlayerActivity", "to:" + timelineFrom + " from:" + timelineTo + "    startPosition:" + startPosition + " length:" + length);

        String[] cmd = new String[10];
        cmd[0] = "-i";
        cmd[1] = videoPath;
        // Placed after -i, -ss and -t act on the output, which gets the chosen span. "-c copy"
        // copies streams instead of re-encoding.
        cmd[2] = "-ss";
        cmd[3] = String.valueOf(startPosition);
        cmd[4] = "-t";
        cmd[5] = String.valueOf(length);
        cmd[6] = "-c";
        cmd[7] = "copy";
        cmd[8] = sourceFile.getAbsolutePath();
        cmd[9] = "-y";

        ffmpegTask = FfmpegRunner.execute(getApplicationContext(), cmd, new FfmpegCallback() {
            ProgressDialog progressDialog;

            @Override
            public void onStart() {
                // A progress dialog covers the screen while the job runs. onFinish dismisses it.
                progressDialog = ProgressDialog.newInstance(R.string.loading_video_processing);
                progressDialog.show(getSupportFragmentManager(), null);
            }

            @Override
            public void onFinish() {
                // Drops the job reference first, so the activity no longer holds the finished
                // task.
                ffmpegTask.release();
                ffmpegTask = null;

                try {
                    // Dismissal is wrapped in a try block, so an exception from it is only printed
                    // and the rest of onFinish still runs.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                File saveTargetFile = null;
                // If ffmpeg left no output file, nothing further happens. The dialog is gone, and
                // this screen stays open with trimming closed.
                if (sourceFile.exists() && !TextUtils.isEmpty(sourceFile.getAbsolutePath())) {
                    saveTargetFile = sourceFile;
                    if (replace) {
                        // In replace mode the media-store entry for the current path is removed,
                        // the result is copied over the current file, and the work file is
                        // deleted. The new screen then opens on the replaced file. A failed or
                        // short copy keeps the work file, and the new screen opens on it.
                        MediaScanUtils.deleteMediaByPaths(PlayerActivity.this, videoPath);

                        // Copy the trimmed result from the work file over the current file
                        File to = new File(videoPath);
                        Logger.logVerbose("PlayerActivity", "saveFile:" + to.getAbsolutePath());
                        Logger.logVerbose("PlayerActivity", "sourceFile:" + sourceFile.getAbsolutePath());

                        FileChannel inputChannel = null;
                        FileChannel outputChannel = null;
                        boolean copied = false;
                        try {
                            inputChannel = new FileInputStream(sourceFile).getChannel();
                            outputChannel = new FileOutputStream(to).getChannel();
                            // The copy counts as complete only when transferTo moved exactly the
                            // source size. A shorter transfer leaves copied false.
                            copied = inputChannel.transferTo(0, inputChannel.size(), outputChannel) == inputChannel.size();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputChannel != null) {
                                    inputChannel.close();
                                }
                                if (outputChannel != null) {
                                    outputChannel.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only after a full copy is the work file deleted and the target switched
                        // to the replaced path.
                        if (copied) {
                            sourceFile.delete();
                            saveTargetFile = to;
                        }
                    }

                    // The resulting file is sent to the media scanner before the new screen opens
                    // on it.
                    MediaScanUtils.scanFile(getApplicationContext(), saveTargetFile);

                    Intent intent = new Intent(PlayerActivity.this, PlayerActivity.class);
                    // The new screen keeps the same type, so its title, buttons and output folders
                    // match this one.
                    intent.putExtra("type", type);
                    intent.putExtra("data", saveTargetFile.getAbsolutePath());
                    startActivity(intent);

                    finish();
                }
            }
        });
    }

    private boolean isTrimming() {
        // The trimming mode has no separate flag. It is on exactly while the trimming command
        // layout is visible.
        return trimmingCommandLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Tapping the video surface acts the same as the play/pause button.
        if (id == R.id.btn_play_pause || id == R.id.surfaceview) {
            togglePlayPause();
        } else if (id == R.id.btn_share) {
            ShareUtils.shareFile(this, new File(videoPath));
        } else if (id == R.id.btn_delete) {
            showDeleteDialog();
        } else if (id == R.id.btn_shoot) {
            Intent intent = new Intent(this, RecordingActivity.class);
            // The recording screen gets this video's URI as its data, and this screen closes.
            intent.setData(Uri.parse(videoPath));
            startActivity(intent);
            finish();
        } else if (id == R.id.btn_trim) {
            showTrimming();
        } else if (id == R.id.btn_trim_ok) {
            saveTrimming();
        }
    }

    @Override
    public void onBackPressed() {
        // Back while trimming behaves like home: it asks before leaving the trim mode instead of
        // closing the screen.
        if (isTrimming()) {
            confirmCancelTrimming();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters before releasing, and then removes pending ticks, so no callback or tick
        // reaches a released player.
        player.removeListener(this);
        player.release();

        handler.removeMessages(1000);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        switch (state) {
            case Player.STATE_ENDED:
                Logger.logDebug("PlayerActivity", "onPlayerStateChanged STATE_ENDED");
                Logger.logInfo("PlayerActivity", "SeekBar.getMax:" + seekBar.getMax() + " / getCurrentPosition:" + getCurrentPosition() + " / getDuration:" + getDuration());
                updateTimeText();
                // At the end, the bar is pinned to the duration and ticks stop. The next play()
                // then restarts from 0.
                seekBar.setProgress(getDuration());

                playPauseButton.setImageResource(R.drawable.play);
                handler.removeMessages(1000);
                break;
            case Player.STATE_READY:
                Logger.logInfo("PlayerActivity", "onPlayerStateChanged STATE_READY:" + playWhenReady);
                // The bar's range is set to the duration once it is known, so positions map
                // straight to progress values.
                seekBar.setMax(getDuration());
                updateTimeText();
                break;
            default:
                Logger.logDebug("PlayerActivity", "onPlayerStateChanged :" + state);
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // This and the callbacks below only forward to the interface's default methods.
        // onPlayerStateChanged is the only callback here that drives the screen.
        Player.EventListener.super.onPlayerError(error);
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.EventListener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.EventListener.super.onRepeatModeChanged(repeatMode);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParams) {
        Player.EventListener.super.onPlaybackParametersChanged(playbackParams);
    }
}
