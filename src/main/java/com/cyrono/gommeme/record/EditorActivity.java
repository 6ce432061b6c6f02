/*
 * Full-screen video editor that previews a recorded clip in an ExoPlayer-backed GL view. The user
 * can pick a filter, a playback speed, a trim range, and an added sound with its own start offset
 * and volume mix. Buttons open one panel at a time through showFunction. Each panel previews its
 * change live; saveFunction commits it into fields such as filterIndex, speedIndex, soundPosition,
 * the volumes and soundApplied, while closeFunction reverts the preview to those fields. Trimming
 * runs ffmpeg at once and swaps videoPath to the trimmed temp file. Completing runs an ffmpeg pass
 * for speed, volume and sound when needed, then exportFiltered renders the chosen filter with
 * Mp4Composer and hands the file to PlayerActivity.
 */
package com.cyrono.gommeme.record;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.bumptech.glide.load.Transformation;
import com.daasuu.mp4compose.composer.Mp4Composer;
import com.daasuu.FilterType;
import com.daasuu.epf.EPlayerView;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.config.AppConstants;
import com.cyrono.gommeme.ffmpeg.FfmpegCallback;
import com.cyrono.gommeme.ffmpeg.FfmpegRunner;
import com.cyrono.gommeme.ffmpeg.FfmpegTask;
import com.cyrono.gommeme.image.ImageLoader;
import com.cyrono.gommeme.loading.ConfirmDialog;
import com.cyrono.gommeme.loading.ProgressDialog;
import com.cyrono.gommeme.main.player.ExoPlayerWrapper;
import com.cyrono.gommeme.main.player.PlayerActivity;
import com.cyrono.gommeme.main.sound.SoundListFragment;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.FileUtils;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.MediaScanUtils;
import com.cyrono.gommeme.util.RecordClipManager;
import com.cyrono.gommeme.util.ToastHelper;
import com.cyrono.gommeme.views.CircleImageView;
import com.cyrono.gommeme.views.trimmer.TrimmingView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, seek bars and player events, so every handler reads and
 * writes the same editor fields.
 */
public class EditorActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Player.EventListener {
    private static final String TAG = "EditorActivity";

    private EPlayerView playerView;
    private ExoPlayerWrapper player;
    /**
     * Path of the clip being edited, first read from the "data" extra; trimVideo and exportVideo
     * replace it with their temp output, so each later step works on the newest intermediate file.
     */
    private String videoPath;
    /**
     * Chosen sound path or asset URI; null or empty means no added sound, which selects the
     * no-sound branches in seekTo, exportVideo and exportFiltered.
     */
    private String soundPath;
    private String soundTitle;
    /**
     * True only after the sound panel was saved with a non-empty path; closeFunction clears an
     * unsaved choice through selectSound(null, null, 0).
     */
    private boolean soundApplied;
    /**
     * Length of the chosen sound as passed to selectSound, compared with the video duration in
     * updateSoundButtons.
     */
    private int soundDuration;

    private FfmpegTask ffmpegTask;
    /**
     * Non-null while a trim or export dialog is up; onResume and exportFiltered test it, so
     * dismissLoading must reset it to null.
     */
    private ProgressDialog loadingDialog;

    private View defaultLayout;

    private View functionLayout;

    private LinearLayout filterLayout;
    /**
     * Committed filter, an index into filters that equals the id of its thumbnail view; the
     * preview may show another filter until saveFunction copies the checked one here.
     */
    private int filterIndex = 0;
    private CircleImageView[] filterViews;

    private View speedLayout;
    private ImageButton speedButton;
    private RadioButton speedHalfRadio;
    private RadioButton speedNoneRadio;
    private RadioButton speedDoubleRadio;
    /**
     * Committed speed: 0 for the half radio, 1 for none, 2 for double; passed as-is to
     * setPlaybackSpeed and mapped to ffmpeg or composer factors at export.
     */
    private int speedIndex = 1;

    private TrimmingView videoCutView;

    private View soundLayout;
    private ImageButton soundListButton;
    private ImageButton soundVolumeButton;
    private ImageButton soundCutButton;
    private TrimmingView soundCutView;
    private View soundVolumeLayout;
    private SeekBar externalVolumeSeekBar;
    private SeekBar internalVolumeSeekBar;
    /**
     * Committed volumes in seek-bar units; setVolumes scales them by 0.01, so 50 becomes a gain of
     * 0.5.
     */
    private int externalVolume = 50;
    private int internalVolume = 100;
    /**
     * Offset into the sound, in milliseconds, where playback and export start it; the -1 is not
     * read, because seekTo and exportVideo use it only with a non-empty soundPath, which first
     * comes through selectSound and that sets it to 0.
     */
    private int soundPosition = -1;

    private ImageView functionImageView;

    private ToastHelper toaster = new ToastHelper();

    /**
     * Ordered filter list; position i matches filterViews[i] and that view's id.
     */
    private final List<FilterType> filters = FilterType.createFilterList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_editor);

        // The "data" extra carries the video path; without an intent the screen closes before any
        // view is set up.
        if (getIntent() != null) {
            videoPath = getIntent().getStringExtra("data");
            initViews();
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, so the immersive flags are set again after a
        // dialog has taken focus.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(DisplayUtils.getImmersiveFlags());
    }

    protected void initViews() {
        playerView = findViewById(R.id.surfaceview);
        // The wrapper's inner player is handed to the GL view, so filters render on the same
        // playback that the cut views and volume bars drive.
        player = new ExoPlayerWrapper(this);
        player.addListener(this);
        playerView.setSimpleExoPlayer(player.getPlayer());

        defaultLayout = findViewById(R.id.view_default_layout);

        findViewById(R.id.btn_finish).setOnClickListener(this);
        findViewById(R.id.btn_video_cut).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);
        speedButton = findViewById(R.id.btn_speed);
        speedButton.setOnClickListener(this);
        findViewById(R.id.btn_sound).setOnClickListener(this);
        findViewById(R.id.btn_complete).setOnClickListener(this);

        functionLayout = findViewById(R.id.view_function_layout);

        filterLayout = findViewById(R.id.view_function_filter);

        int filterCnt = filters.size();
        int filterSize = DisplayUtils.dpToPx(getApplicationContext(), 42);
        int filterMargin = DisplayUtils.dpToPx(getApplicationContext(), 6);
        int borderWidth = DisplayUtils.dpToPx(getApplicationContext(), 2);
        filterViews = new CircleImageView[filterCnt];
        // One round thumbnail per filter; setId(i) makes each view's id its index, which
        // selectFilter, saveFunction and onClick rely on.
        for (int i = 0; i < filterCnt; i++) {
            filterViews[i] = new CircleImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(filterSize, filterSize);
            params.setMargins(filterMargin, filterMargin, filterMargin, filterMargin);
            filterViews[i].setLayoutParams(params);
            filterViews[i].setBorderWidth(borderWidth);
            filterViews[i].setId(i);
            filterViews[i].setOnClickListener(this);
            filterLayout.addView(filterViews[i]);

            // A filter with a thumbnail transformation shows an 80x80 frame taken at 5000000,
            // Glide's frame time in microseconds (5 s), with that filter applied; otherwise the
            // same frame shows unfiltered with bg_circle_unchecked as placeholder and error image.
            Transformation<Bitmap> filter = FilterType.createThumbnailTransformation(filters.get(i), this);
            if (filter != null) {
                ImageLoader.with(this)
                        .load(videoPath)
                        .frame(5000000L)
                        .override(80, 80)
                        .transform(filter)
                        .into(filterViews[i]);
            } else {
                ImageLoader.with(this)
                        .setDefaultRequestOptions(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.bg_circle_unchecked)
                                .error(R.drawable.bg_circle_unchecked))
                        .load(videoPath)
                        .frame(5000000L)
                        .override(80, 80)
                        .into(filterViews[i]);
            }
        }

        speedLayout = findViewById(R.id.view_function_speed);
        speedHalfRadio = findViewById(R.id.radio_function_speed_half);
        speedNoneRadio = findViewById(R.id.radio_function_speed_none);
        speedDoubleRadio = findViewById(R.id.radio_function_speed_double);
        speedHalfRadio.setOnClickListener(this);
        speedNoneRadio.setOnClickListener(this);
        speedDoubleRadio.setOnClickListener(this);

        videoCutView = findViewById(R.id.view_function_video_cut);
        videoCutView.setPlayer(player);

        soundLayout = findViewById(R.id.view_function_sound);
        soundListButton = findViewById(R.id.btn_function_sound_list);
        soundVolumeButton = findViewById(R.id.btn_function_sound_vol);
        soundCutButton = findViewById(R.id.btn_function_sound_cut);
        soundListButton.setOnClickListener(this);
        soundVolumeButton.setOnClickListener(this);
        soundCutButton.setOnClickListener(this);
        soundCutView = findViewById(R.id.view_function_sound_cut);
        soundCutView.setPlayer(player);
        soundVolumeLayout = findViewById(R.id.view_function_sound_volume);
        internalVolumeSeekBar = findViewById(R.id.seekbar_function_sound_volume_internal);
        externalVolumeSeekBar = findViewById(R.id.seekbar_function_sound_volume_external);
        // Listeners are attached before the initial progress is set, so if 50 and 100 differ from
        // the layout's values, onProgressChanged pushes them to the player.
        internalVolumeSeekBar.setOnSeekBarChangeListener(this);
        externalVolumeSeekBar.setOnSeekBarChangeListener(this);
        externalVolumeSeekBar.setProgress(50);
        internalVolumeSeekBar.setProgress(100);

        findViewById(R.id.btn_function_finish2).setOnClickListener(this);

        functionImageView = findViewById(R.id.img_function);
        findViewById(R.id.btn_function_save).setOnClickListener(this);

        // The player is prepared last, after every control exists, and the editor opens on the
        // default button row.
        preparePlayer();
        defaultLayout.setVisibility(View.VISIBLE);
        functionLayout.setVisibility(View.GONE);
    }

    private void preparePlayer() {
        // Loads videoPath from the start and plays it; trimVideo calls it again to reload the
        // trimmed file. Failures are only printed, leaving the player as it was.
        try {
            Logger.logVerbose(TAG, "prepared:" + videoPath);
            player.prepareVideo(Uri.parse(videoPath));
            player.setRestoreOnEnd(true);
            seekTo(0);
            play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logVerbose(TAG, "onResume");

        // Playback stays paused while a trim or export dialog is up or the sound list is open,
        // because showSoundList paused it.
        if (loadingDialog == null && getSupportFragmentManager().findFragmentByTag("FRAGMENT_SOUND_LIST") == null) {
            play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    public void selectSound(String path, String title, int duration) {
        // Resets every sound setting for the new choice: not yet applied, offset 0, external
        // volume 50, while internalVolume keeps its committed value. An empty path drops the audio
        // source and disables the external bar.
        soundApplied = false;
        soundPath = path;
        soundTitle = title;
        soundDuration = duration;
        soundPosition = 0;
        player.setSavedAudioPosition(0);

        externalVolume = 50;

        Logger.logInfo(TAG, "selectSoundFile: " + path + " duration:" + soundDuration);

        if (TextUtils.isEmpty(soundPath)) {
            player.releaseAudio();
            externalVolumeSeekBar.setEnabled(false);
            internalVolumeSeekBar.setEnabled(player.hasVideoFormat());
        } else {
            player.prepareAudio(Uri.parse(soundPath));
            externalVolumeSeekBar.setEnabled(true);
            internalVolumeSeekBar.setEnabled(player.hasVideoFormat());
        }

        // Buttons are refreshed after path and duration change because updateSoundButtons reads
        // both.
        updateSoundButtons(true);

        // restoreVolume runs last so the bars and player take external 50 and the kept internal
        // volume for the new source.
        play();
        seekTo(0);
        restoreVolume();
    }

    public void play() {
        player.play();
    }

    public void pausePlayback() {
        player.pause();
        videoCutView.pause();
        soundCutView.pause();
    }

    private void seekTo(int position) {
        // Video goes to position, but the sound always goes to soundPosition; with soundPosition
        // 2500 a seek to 0 starts the sound 2.5 s in. No sound path, no audio seek.
        player.seekTo(position);
        if (!TextUtils.isEmpty(soundPath)) {
            player.seekAudioTo(soundPosition);
        }
    }

    private void setVolumes(int internal, int external) {
        // Seek-bar values are turned into gains: 75 gives 0.75.
        player.setVolume(0.01f * internal);
        player.setAudioVolume(0.01f * external);

        Logger.logInfo(TAG, "setVolume internal:" + internal + " external:" + external);
    }

    private int getDuration() {
        return player.getDuration();
    }

    private void showView(View view, boolean animate) {
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom));
        }
        view.setVisibility(View.VISIBLE);
    }

    private void showFunction(int type) {
        // Every panel and sound button is hidden first, so only the requested panel shows after
        // the branch below. Types: 0 filter, 1 speed, 2 video cut, 3 sound panel, 4 sound list, 5
        // sound volume, 6 sound cut; any other value returns to the default row.
        defaultLayout.setVisibility(View.GONE);

        functionLayout.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        videoCutView.setVisibility(View.GONE);
        soundLayout.setVisibility(View.GONE);
        soundCutView.setVisibility(View.GONE);
        soundVolumeLayout.setVisibility(View.GONE);

        soundListButton.setVisibility(View.GONE);
        soundVolumeButton.setVisibility(View.GONE);
        soundCutButton.setVisibility(View.GONE);

        functionImageView.setVisibility(View.VISIBLE);

        if (type == 0) {
            defaultLayout.setVisibility(View.GONE);

            functionLayout.setVisibility(View.VISIBLE);
            functionImageView.setImageResource(R.drawable.img_filter);
            showView(filterLayout, true);
            // Re-selecting the committed filter makes the preview match filterIndex when the panel
            // opens.
            selectFilter(filterIndex);
        } else if (type == 1) {
            defaultLayout.setVisibility(View.GONE);

            functionLayout.setVisibility(View.VISIBLE);
            functionImageView.setImageResource(R.drawable.img_x2);
            showView(speedLayout, true);

            // Radios are checked from the committed speedIndex; updateSpeed then restyles them and
            // applies that speed.
            switch (speedIndex) {
                case 0:
                    speedHalfRadio.setChecked(true);
                    break;
                case 1:
                    speedNoneRadio.setChecked(true);
                    break;
                case 2:
                    speedDoubleRadio.setChecked(true);
                    break;
            }

            updateSpeed();
        } else if (type == 2) {
            defaultLayout.setVisibility(View.GONE);

            functionLayout.setVisibility(View.VISIBLE);
            functionImageView.setImageResource(R.drawable.img_cut);
            showView(videoCutView, true);
            // The trimmer gets the current duration and plays with its audio disabled;
            // closeFunction and saveFunction turn that audio back on.
            videoCutView.setVideoSource(videoPath, getDuration());
            videoCutView.setAudioPlayerDisabled(true);
            videoCutView.start();

            seekTo(0);
        } else if (type == 3 || type == 4 || type == 5 || type == 6) {
            defaultLayout.setVisibility(View.GONE);

            functionLayout.setVisibility(View.VISIBLE);
            functionImageView.setVisibility(View.INVISIBLE);

            soundLayout.setVisibility(View.VISIBLE);
            showView(soundListButton, true);
            showView(soundVolumeButton, true);
            showView(soundCutButton, true);

            // Opening the sound panel with no sound goes straight to the list.
            if (type == 3) {
                if (TextUtils.isEmpty(soundPath)) {
                    showSoundList();
                }

                updateSoundButtons(true);
                internalVolumeSeekBar.setEnabled(player.hasVideoFormat());
                externalVolumeSeekBar.setEnabled(!TextUtils.isEmpty(soundPath));
            } else if (type == 4) {
                showSoundList();
            } else if (type == 5) {
                showView(soundVolumeLayout, true);
                soundVolumeButton.setImageResource(R.drawable.img_sound_vol);
                updateSoundButtons(false);
            } else {
                // Cutting restarts the offset at 0 and uses the loaded audio's duration, not
                // soundDuration; the position picked here is read back in saveFunction through
                // getSavedAudioPosition.
                showView(soundCutView, true);
                soundCutView.setAudioSource(soundPath, soundTitle, player.getAudioDuration());
                soundPosition = 0;
                player.setSavedAudioPosition(0);
                soundCutView.start();

                seekTo(0);

                soundCutButton.setImageResource(R.drawable.img_cut);
                updateSoundButtons(false);
            }
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            functionLayout.setVisibility(View.GONE);
        }
    }

    private void selectFilter(int filterIdx) {
        // Checks only the view whose id equals filterIdx and installs that filter's preview on the
        // GL view; an index with no matching view leaves every view unchecked and the preview
        // filter unchanged.
        for (CircleImageView filterView : filterViews) {
            filterView.setChecked(false);
            if (filterView.getId() == filterIdx) {
                filterView.setChecked(true);
                Logger.logVerbose(TAG, "setFilter:" + filters.get(filterIdx).getTitle());
                playerView.setGPUFilter(FilterType.createPreviewFilter(filters.get(filterIdx), this));
            }
        }
    }

    private void updateSpeed() {
        Drawable drawableTransparent = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.bg_circle_transparent);
        Drawable drawableBittersweet = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.bg_circle_bittersweet);

        // Every radio is reset to white text and a transparent marker, then the checked one gets
        // the highlight color and marker.
        speedHalfRadio.setTextColor(Color.WHITE);
        speedNoneRadio.setTextColor(Color.WHITE);
        speedDoubleRadio.setTextColor(Color.WHITE);

        speedHalfRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableTransparent);
        speedNoneRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableTransparent);
        speedDoubleRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableTransparent);

        if (speedHalfRadio.isChecked()) {
            speedHalfRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.Bittersweet_100_F86464));
            speedHalfRadio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bg_circle_bittersweet);
        } else if (speedNoneRadio.isChecked()) {
            speedNoneRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.Bittersweet_100_F86464));
            speedNoneRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableBittersweet);
        } else if (speedDoubleRadio.isChecked()) {
            speedDoubleRadio.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.Bittersweet_100_F86464));
            speedDoubleRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableBittersweet);
        }

        // The index, not a rate, is passed on: half gives 0, none 1, and anything else 2,
        // including when no radio is checked.
        int speed = speedHalfRadio.isChecked() ? 0 : speedNoneRadio.isChecked() ? 1 : 2;
        player.setPlaybackSpeed(speed);
    }

    private void showSoundList() {
        pausePlayback();

        // An existing list fragment is reused by tag. The transaction goes on the back stack so
        // onBackPressed can pop it, and the tag is what onResume checks to keep playback paused.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_SOUND_LIST");
        if (fragment == null) {
            fragment = new SoundListFragment();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        transaction.replace(R.id.view_group, fragment, "FRAGMENT_SOUND_LIST");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The moved bar supplies its new value and the other bar its current one, so both gains
        // are always applied together. User and programmatic changes alike reach the player, which
        // is how restoreVolume and closeFunction reset the preview.
        if (seekBar == internalVolumeSeekBar) {
            setVolumes(progress, externalVolumeSeekBar.getProgress());
        } else {
            setVolumes(internalVolumeSeekBar.getProgress(), progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Applies both gains again once the drag ends.
        setVolumes(internalVolumeSeekBar.getProgress(), externalVolumeSeekBar.getProgress());
    }

    private void restoreVolume() {
        // Writes the committed volumes to the bars and then straight to the player, so the gains
        // are set even when the progress did not change and no callback fired.
        externalVolumeSeekBar.setProgress(externalVolume);
        internalVolumeSeekBar.setProgress(internalVolume);

        setVolumes(internalVolume, externalVolume);
    }

    /**
     * The cut button is disabled whenever soundDuration is below the video's duration. A 3000 ms
     * sound under a 5000 ms video disables it, as does no sound (duration 0).
     */
    private void updateSoundButtons(boolean enabled) {
        // With enabled false, as while the volume or cut sub-panel is open, the list and volume
        // buttons are off; with true, the volume button needs the clip's audio or a chosen sound.
        soundListButton.setEnabled(enabled);
        if (enabled) {
            soundVolumeButton.setEnabled(player.hasVideoFormat() || !TextUtils.isEmpty(soundPath));
        } else {
            soundVolumeButton.setEnabled(false);
        }

        if (soundDuration < getDuration()) {
            soundCutButton.setEnabled(false);
        } else {
            // When the sound is at least as long as the video, the cut button just follows
            // enabled.
            soundCutButton.setEnabled(enabled);
        }
    }

    private void closeFunction() {
        // Discards the open panel's preview and returns the player to the committed state. The
        // checks go from specific panels outward because the sound sub-panels sit inside
        // soundLayout, which is also visible.
        if (filterLayout.getVisibility() == View.VISIBLE) {
            selectFilter(filterIndex);
        } else if (speedLayout.getVisibility() == View.VISIBLE) {
            // speedIndex is the committed choice, undoing any radio tapped since the panel opened.
            player.setPlaybackSpeed(speedIndex);
        } else if (videoCutView.getVisibility() == View.VISIBLE) {
            // Leaving the trimmer without saving turns its audio back on and restarts playback
            // from 0; videoPath is unchanged.
            videoCutView.setAudioPlayerDisabled(false);

            videoCutView.pause();

            play();
            seekTo(0);
        } else if (soundCutView.getVisibility() == View.VISIBLE) {
            // The cut offset drops back to 0, and the early return keeps the sound panel open
            // instead of returning to the default row.
            soundCutButton.setImageResource(R.drawable.ic_btn_sound_cut);
            updateSoundButtons(true);

            soundPosition = 0;
            player.setSavedAudioPosition(0);

            play();
            seekTo(0);

            soundCutView.pause();
            soundCutView.setVisibility(View.GONE);
            return;
        } else if (soundVolumeLayout.getVisibility() == View.VISIBLE) {
            soundVolumeButton.setImageResource(R.drawable.ic_btn_sound_volume);
            updateSoundButtons(true);

            // When the bars differ from the committed volumes, setting them reverts the audible
            // volume through onProgressChanged; the sound panel again stays open.
            externalVolumeSeekBar.setProgress(externalVolume);
            internalVolumeSeekBar.setProgress(internalVolume);
            soundVolumeLayout.setVisibility(View.GONE);
            return;
        } else if (soundLayout.getVisibility() == View.VISIBLE && !soundApplied) {
            selectSound(null, null, 0);
        }

        if (functionLayout.getVisibility() == View.VISIBLE) {
            showFunction(-1);
        }
    }

    private void saveFunction() {
        // Commits the open panel's preview into the fields export reads. The sound sub-panels
        // return early so the sound panel stays open; the other panels fall through to the default
        // row.
        if (filterLayout.getVisibility() == View.VISIBLE) {
            // If several views were checked the last one would win; selectFilter leaves at most
            // one checked.
            for (CircleImageView filterView : filterViews) {
                if (filterView.isChecked()) {
                    filterIndex = filterView.getId();
                }
            }
        } else if (speedLayout.getVisibility() == View.VISIBLE) {
            // Same radio-to-index mapping as updateSpeed; the speed button icon then shows the
            // committed choice.
            speedIndex = speedHalfRadio.isChecked() ? 0 : speedNoneRadio.isChecked() ? 1 : 2;

            if (speedIndex == 0) {
                speedButton.setImageResource(R.drawable.ic_btn_x2l_half);
            } else if (speedIndex == 1) {
                speedButton.setImageResource(R.drawable.ic_btn_x2l);
            } else {
                speedButton.setImageResource(R.drawable.ic_btn_x2l_2);
            }
        } else if (videoCutView.getVisibility() == View.VISIBLE) {
            // Trimming is the only save that starts work: trimVideo runs ffmpeg and replaces
            // videoPath when it succeeds.
            videoCutView.setAudioPlayerDisabled(false);
            trimVideo();
        } else if (soundCutView.getVisibility() == View.VISIBLE) {
            soundCutButton.setImageResource(R.drawable.ic_btn_sound_cut);
            updateSoundButtons(true);

            // Keeps the offset picked in the cut view, so playback and export start the sound
            // there.
            soundPosition = player.getSavedAudioPosition();
            soundCutView.setVisibility(View.GONE);

            seekTo(0);
            return;
        } else if (soundVolumeLayout.getVisibility() == View.VISIBLE) {
            soundVolumeButton.setImageResource(R.drawable.ic_btn_sound_volume);
            updateSoundButtons(true);

            externalVolume = externalVolumeSeekBar.getProgress();
            internalVolume = internalVolumeSeekBar.getProgress();
            soundVolumeLayout.setVisibility(View.GONE);
            return;
        } else if (soundLayout.getVisibility() == View.VISIBLE) {
            // soundApplied is true only when a sound is actually chosen.
            soundApplied = !TextUtils.isEmpty(soundPath);
        }

        showFunction(-1);
    }

    private void trimVideo() {
        int startTime = videoCutView.getStartTime();
        int endTime = videoCutView.getEndTime();

        /* exclude trimming whole video */
        if (startTime != 0 || endTime / 100 != getDuration() / 100) {
            pausePlayback();

            // The trimmed file goes to the temp directory, which openPlayer clears after export.
            final File outputFile = new File(FileUtils.createUniqueFilePath(AppConstants.TEMP_DIR, ".mp4"));

            // Times are passed in seconds: start 1500 and end 4000 give -ss 1.5 -t 2.5. Video is
            // re-encoded with x264 and a keyframe every 50 frames, audio as AAC, and -y overwrites
            // an existing file.
            String[] commandVideo = new String[]{"-i", videoPath, "-ss", String.valueOf(startTime / 1000f), "-t", String.valueOf((endTime - startTime) / 1000f), "-c:v", "libx264", "-x264-params", "keyint=50", "-c:a", "aac", outputFile.getAbsolutePath(), "-y"};
            ffmpegTask = FfmpegRunner.execute(getApplicationContext(), commandVideo, new FfmpegCallback() {
                @Override
                public void onStart() {
                    // The dialog created here also tells onResume not to restart playback.
                    loadingDialog = ProgressDialog.newInstance(R.string.loading_video_processing);
                    loadingDialog.show(getSupportFragmentManager(), null);
                }

                @Override
                public void onFinish() {
                    // A missing output file leaves videoPath and the paused player as they were.
                    ffmpegTask.release();
                    ffmpegTask = null;

                    dismissLoading();

                    if (outputFile.exists() && !TextUtils.isEmpty(outputFile.getAbsolutePath())) {
                        videoPath = outputFile.getAbsolutePath();

                        preparePlayer();
                    }
                }
            });
        }
    }

    private boolean copyStream(InputStream is, File dest) {
        try {
            BufferedInputStream bufferedInput = new BufferedInputStream(is);
            OutputStream output = new FileOutputStream(dest);

            // Copies in 1 KB chunks until read returns -1. It returns true only when the copy and
            // both closes succeed, and false after an IOException.
            byte[] buffers = new byte[1024];
            int lengths;
            while ((lengths = bufferedInput.read(buffers, 0, buffers.length)) >= 0) {
                output.write(buffers, 0, lengths);
            }
            output.flush();
            output.close();
            bufferedInput.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void exportVideo() {
        pausePlayback();

        Logger.logInfo(TAG, "VideoFile:" + videoPath);
        Logger.logInfo(TAG, "AudioFile:" + soundPath + "(" + soundTitle + ")");
        Logger.logInfo(TAG, "Audio position:" + soundPosition);
        Logger.logInfo(TAG, "Audio volume external:" + externalVolume + " internal:" + internalVolume);

        // Intermediate ffmpeg output goes to the temp directory; exportFiltered writes the final
        // file to the output directory.
        final File outputFile = new File(FileUtils.createUniqueFilePath(AppConstants.TEMP_DIR, ".mp4"));

        String[] command = null;

        // With no sound and full internal volume no ffmpeg pass is needed, so command stays null
        // and the filter render starts at once. At any other volume the audio is scaled, e.g. 35
        // gives volume=0.35, and the video stream is copied without re-encoding.
        if (TextUtils.isEmpty(soundPath)) {
            if (internalVolume == 100) {
                exportFiltered();
            } else {
                float volume = 0.01f * internalVolume;
                command = new String[]{"-i", videoPath, "-filter:a", String.format(Locale.US, "volume=%.2f", volume), "-c:v", "copy", outputFile.getAbsolutePath(), "-y"};
            }
        } else {
            if (soundPath.startsWith("asset")) {
                try {
                    RecordClipManager.getInstance().ensureDirectories();
                    File assetFile = new File(FileUtils.createUniqueFilePath(AppConstants.TEMP_DIR, ""));
                    if (copyStream(getAssets().open(soundPath.replace("asset:///", "")), assetFile)) {
                        soundPath = assetFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            float internalVolume_f = 0.01f * internalVolume;
            float externalVolume_f = 0.01f * externalVolume;
            float soundPosition_f = 0.001f * soundPosition;
            // Index 0 gives setpts 2.0, which doubles timestamps, with atempo 0.5; index 2 gives
            // setpts 0.5 with atempo 2.0; index 1 leaves both at 1.0. soundPosition in
            // milliseconds becomes seconds, 2500 to 2.5.
            float video_speed_value = speedIndex == 0 ? 2.0f : speedIndex == 1 ? 1.0f : 0.5f;
            float audio_speed_value = speedIndex == 0 ? 0.5f : speedIndex == 1 ? 1.0f : 2.0f;

            // When hasVideoFormat is true, the first input's audio [0:a] is scaled and
            // tempo-adjusted, the sound [1:a] is scaled, and amix joins them, ending with the
            // shorter one. The -ss before the second -i seeks only in the sound file.
            if (player.hasVideoFormat()) {
                String filterGraph = "[0:v]" + String.format(Locale.US, "setpts=%.2f*PTS[v];", video_speed_value) + "[0:a]" + String.format(Locale.US, "volume=%.2f,atempo=%.2f[a1];", internalVolume_f, audio_speed_value) + "[1:a]" + String.format(Locale.US, "volume=%.2f[a2];", externalVolume_f) + "[a1][a2]amix=inputs=2:duration=shortest[aout]";

                command = new String[]{"-i", videoPath, "-ss", String.valueOf(soundPosition_f), "-i", soundPath, "-filter_complex", filterGraph, "-map", "[v]", "-map", "[aout]", "-shortest", outputFile.getAbsolutePath(), "-y"};
            } else {
                // Otherwise the sound alone becomes the audio track at the external volume, and
                // speed is applied to the video only.
                String videoFilter = String.format(Locale.US, "setpts=%.2f*PTS", video_speed_value);

                String audioFilter = String.format(Locale.US, "volume=%.2f", externalVolume_f);

                command = new String[]{"-i", videoPath, "-ss", String.valueOf(soundPosition_f), "-i", soundPath, "-vf", videoFilter, "-af", audioFilter, "-shortest", outputFile.getAbsolutePath(), "-y"};
            }
        }

        // Speed goes into ffmpeg only in the sound branches; exportFiltered applies it itself when
        // there is no sound, so it is applied once either way.
        if (command != null) {
            Logger.logVerbose(TAG, "Command:" + Arrays.toString(command));

            ffmpegTask = FfmpegRunner.execute(getApplicationContext(), command, new FfmpegCallback() {
                @Override
                public void onStart() {
                    loadingDialog = ProgressDialog.newInstance(R.string.loading_editor_processing);
                    loadingDialog.show(getSupportFragmentManager(), null);
                }

                @Override
                public void onFinish() {
                    ffmpegTask.release();
                    ffmpegTask = null;

                    // On success the intermediate becomes videoPath and the dialog stays up, since
                    // exportFiltered reuses a non-null loadingDialog; otherwise the dialog closes
                    // and an error toast shows.
                    if (outputFile.exists() && !TextUtils.isEmpty(outputFile.getAbsolutePath())) {
                        videoPath = outputFile.getAbsolutePath();

                        exportFiltered();
                    } else {
                        dismissLoading();
                        toaster.showToastById(getApplicationContext(), R.string.error_unknown);
                    }
                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void exportFiltered() {
        // Reached straight from exportVideo when no ffmpeg pass ran, so the dialog may not exist
        // yet.
        if (loadingDialog == null) {
            loadingDialog = ProgressDialog.newInstance(R.string.loading_editor_processing);
            loadingDialog.show(getSupportFragmentManager(), null);
        }

        pausePlayback();

        final File outputFile = new File(FileUtils.createUniqueFilePath(AppConstants.OUTPUT_DIR, ".mp4"));

        // Renders the committed filter, filters.get(filterIndex), not whatever the preview shows,
        // onto the current videoPath.
        Mp4Composer composer = new Mp4Composer(videoPath, outputFile.getAbsolutePath())
                .filter(FilterType.createComposerFilter(getApplicationContext(), filters.get(filterIndex), true))
                .listener(new Mp4Composer.Listener() {
                    @Override
                    public void onProgress(double progress) {
                        // Progress from 0.0 to 1.0 is shown on a 10000-step bar: 0.42 shows 4200.
                        loadingDialog.showProgressBar(10000);
                        loadingDialog.updateProgress((int) (progress * 10000));
                    }

                    @Override
                    public void onCompleted() {
                        Logger.logInfo(TAG, "onCompleted");
                        // Success leaves through openPlayer, which finishes this screen; failure
                        // closes the dialog and resumes playback with the edits kept.
                        openPlayer(outputFile);
                    }

                    @Override
                    public void onFailed(Exception exception) {
                        Logger.logDebug(TAG, "onFailed");
                        dismissLoading();
                        play();
                    }
                });

        if (TextUtils.isEmpty(soundPath)) {
            // With no sound, index 0 passes 0.5, 1 passes 1.0 and 2 passes 2.0 to timeScale; with
            // a sound the ffmpeg pass already set the speed.
            float video_speed_value = speedIndex == 0 ? 0.5f : speedIndex == 1 ? 1.0f : 2.0f;
            composer.timeScale(video_speed_value);
        }

        composer.start();
    }

    private void openPlayer(File outputFile) {
        // The file is scanned into the media store, PlayerActivity opens it with type 2, and this
        // screen returns RESULT_OK and finishes. The temp directory, holding trims, ffmpeg
        // intermediates and copied assets, is cleared last; the final file lives in the output
        // directory and is kept.
        MediaScanUtils.scanFile(this, outputFile);

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("data", outputFile.getAbsolutePath());
        intent.putExtra("type", 2);
        startActivity(intent);

        setResult(RESULT_OK);
        finish();

        RecordClipManager.getInstance().clearTempDir();
    }

    @Override
    public void onClick(View v) {
        // Filter thumbnails are matched by reference first because their ids are list indices, not
        // layout ids. A tap previews the filter and toasts its title without committing it.
        for (CircleImageView filterView : filterViews) {
            if (v == filterView) {
                selectFilter(v.getId());
                toaster.showStyledToast(getApplicationContext(), filters.get(v.getId()).getTitle());
                return;
            }
        }

        // Panel buttons map to showFunction types; the speed radios only restyle and preview, and
        // commits happen in saveFunction.
        int id = v.getId();
        if (id == R.id.btn_finish) {
            confirmFinish();
        } else if (id == R.id.btn_filter) {
            showFunction(0);
        } else if (id == R.id.btn_speed) {
            showFunction(1);
        } else if (id == R.id.btn_video_cut) {
            showFunction(2);
        } else if (id == R.id.btn_sound) {
            showFunction(3);
        } else if (id == R.id.btn_function_sound_list) {
            showFunction(4);
        } else if (id == R.id.btn_function_sound_vol) {
            showFunction(5);
        } else if (id == R.id.btn_function_sound_cut) {
            showFunction(6);
        } else if (id == R.id.btn_function_finish) {
            closeFunction();
        } else if (id == R.id.btn_function_finish2) {
            closeFunction();
        } else if (id == R.id.btn_function_save) {
            saveFunction();
        } else if (id == R.id.radio_function_speed_half || id == R.id.radio_function_speed_none || id == R.id.radio_function_speed_double) {
            updateSpeed();
        } else if (id == R.id.btn_complete) {
            exportVideo();
        }
    }

    private void confirmFinish() {
        // Shared by the finish button and the last step of back handling; finishing here exits
        // without exporting.
        ConfirmDialog dialog = ConfirmDialog.newInstance(0, R.string.editor_finish_alert, R.string.ok, R.string.cancel);
        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the confirm button finishes the activity.
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }

                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer at a time: the sound list first, then an open panel through
        // closeFunction, and only then the exit prompt.
        if (getSupportFragmentManager().findFragmentByTag("FRAGMENT_SOUND_LIST") != null) {
            getSupportFragmentManager().popBackStack();
        } else if (functionLayout.getVisibility() == View.VISIBLE) {
            closeFunction();
        } else {
            confirmFinish();
        }
    }

    private void dismissLoading() {
        // dismissAllowingStateLoss lets an ffmpeg or composer callback close the dialog even after
        // state was saved. Resetting the field matters because onResume and exportFiltered test
        // it.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player, then closes any loading dialog still showing.
        player.release();

        dismissLoading();

        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No messages are handled here; returning false leaves them to the default handling.
        return false;
    }

    /**
     * These player listener methods only forward to the interface defaults and add no behavior of
     * their own.
     */
    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        Player.EventListener.super.onPlayerError(exception);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
    }

    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray selections) {
        Player.EventListener.super.onTracksChanged(trackGroups, selections);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Player.EventListener.super.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Player.EventListener.super.onLoadingChanged(isLoading);
    }

    @Override
    public void onRepeatModeChanged(int value) {
        Player.EventListener.super.onRepeatModeChanged(value);
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }
}
