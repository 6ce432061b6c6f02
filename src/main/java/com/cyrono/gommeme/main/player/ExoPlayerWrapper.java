/*
 * Wraps one video player and an optional, separately prepared audio player so that they act as a
 * single playback unit. Callers set a view or surface, call prepareVideo and optionally
 * prepareAudio, then drive both players through play, pause and the seek methods. The wrapper
 * registers itself on the video player, and audioListener is registered on the audio player. When
 * either player reaches its end and restoreOnEnd is set, both players are sent back to the saved
 * positions held in the shared fields. release tears down the video player, and releaseAudio tears
 * down only the audio player.
 */
package com.cyrono.gommeme.main.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.views.TextureVideoView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerWrapper implements Player.EventListener {

    private Context context;

    private SimpleExoPlayer player;
    /**
     * Created only in prepareAudio and nulled by releaseAudio. It has its own track selector and
     * clock, so it stays in step with the video only through the play, pause and seek calls made
     * here.
     */
    private SimpleExoPlayer audioPlayer;

    private DefaultTrackSelector trackSelector;

    /**
     * Read by both end-of-stream handlers. When true, reaching STATE_ENDED seeks the video to
     * savedPosition and the audio to savedAudioPosition.
     */
    private boolean restoreOnEnd = false;
    private int savedPosition = 0;
    private int savedAudioPosition = 0;

    /**
     * While true, play and seekAudioTo keep the audio player paused, but the video player is
     * unaffected.
     */
    private boolean audioDisabled = false;

    private DataSource.Factory dataSourceFactory;

    /**
     * Kept only so that release can detach the same SurfaceView or TextureView that setVideoView
     * attached.
     */
    private View videoView;

    /**
     * Builds the video player with an adaptive track selector and default parameters, and keeps
     * the data source factory for later prepareVideo calls.
     */
    public ExoPlayerWrapper(Context context){
        this.context = context;

        dataSourceFactory = new DefaultDataSourceFactory(this.context, Util.getUserAgent(this.context, "gommeme"));

        com.google.android.exoplayer2.DefaultRenderersFactory renderersFactory = new com.google.android.exoplayer2.DefaultRenderersFactory(context, 2);

        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        DefaultTrackSelector.Parameters params = new DefaultTrackSelector.ParametersBuilder().build();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        trackSelector.setParameters(params);

        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();

        // Seeks snap to the nearest sync frame, which is faster than an exact seek but can land
        // slightly before or after the requested time.
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);

        // Registering this object is what makes the restore-on-end handling in
        // onPlayerStateChanged run for the video player.
        player.addListener(this);
    }


    public void addListener(Player.EventListener listener) {
        if (player != null)
            player.addListener(listener);
    }


    public void removeListener(Player.EventListener listener) {
        if (player != null)
            player.removeListener(listener);
    }


    public SimpleExoPlayer getPlayer() {
        return player;
    }


    public void setSurface(Surface surface) {
        if (player != null)
            player.setVideoSurface(surface);
    }


    /**
     * Only a SurfaceView or a TextureVideoView is attached. Any other non-null view is still
     * stored in videoView, but no output is bound to it. A null view is ignored.
     */
    public void setVideoView(View v) {
        if (player != null && v != null) {
            if (v instanceof SurfaceView) {
                player.setVideoSurfaceView((SurfaceView) v);
            } else if (v instanceof TextureVideoView) {
                player.setVideoTextureView((TextureView) v);
            }
            videoView = v;
        }
    }


    /**
     * Does nothing after release(). Makes the same setPlayWhenReady(true) call as play() before
     * handing over the source.
     */
    public void prepareVideo(Uri uri) {
        if (player != null) {
            ProgressiveMediaSource videoSource =
                    new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .setExtractorsFactory(new DefaultExtractorsFactory())
                            .createMediaSource(MediaItem.fromUri(uri));

            player.setPlayWhenReady(true);
            player.prepare(videoSource);
        }
    }


    /**
     * Each call first discards the previous audio player, so at most one exists. Unlike the video
     * side, this runs even after release(). It starts with the setPlayWhenReady(false) call that
     * pause() uses.
     */
    public void prepareAudio(Uri uri) {
        releaseAudio();

        // A fresh factory, not the shared field, is used here, so the audio source does not depend
        // on the constructor having kept one.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "gommeme"));
        ProgressiveMediaSource audioSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory())
                        .createMediaSource(MediaItem.fromUri(uri));
        com.google.android.exoplayer2.DefaultRenderersFactory renderersFactory = new com.google.android.exoplayer2.DefaultRenderersFactory(context, 2);

        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        DefaultTrackSelector.Parameters params = new DefaultTrackSelector.ParametersBuilder().build();
        DefaultTrackSelector audioTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        audioTrackSelector.setParameters(params);

        audioPlayer = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(audioTrackSelector).build();
        audioPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        // The audio stays paused after preparing until play is called. This lets it be seeked into
        // place before it starts.
        audioPlayer.setPlayWhenReady(false);
        // Must be paired with the removal in releaseAudio, so that a released player can no longer
        // trigger the shared restore-on-end seeks.
        audioPlayer.addListener(audioListener);

        audioPlayer.prepare(audioSource);
    }


    public void setRestoreOnEnd(boolean restoreOnEnd) {
        this.restoreOnEnd = restoreOnEnd;
    }


    public void setAudioDisabled(boolean audioDisabled) {
        this.audioDisabled = audioDisabled;
    }


    public void setSavedPosition(int ms) {
        savedPosition = ms;
    }


    public void setSavedAudioPosition(int ms) {
        this.savedAudioPosition = ms;
    }


    public int getSavedAudioPosition() {
        return savedAudioPosition;
    }


    /**
     * Buffering counts as not playing: this needs both STATE_READY and playWhenReady. A paused but
     * ready player also returns false.
     */
    public boolean isPlaying() {
        return player != null && (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
    }


    public boolean isEnded() {
        return player != null && player.getPlaybackState() == Player.STATE_ENDED;
    }


    public boolean hasVideoFormat() {
        return player != null
                && player.getVideoFormat() != null;
    }


    /**
     * Video always starts. The audio player, if present, follows it unless audioDisabled is set,
     * in which case it is held paused.
     */
    public void play() {
        if (player != null) {
            Logger.logVerbose("GExoPlayer", "start:" + player.getBufferedPercentage());
            player.setPlayWhenReady(true);

            if (audioPlayer != null) {
                if (audioDisabled) {
                    audioPlayer.setPlayWhenReady(false);
                } else {
                    audioPlayer.setPlayWhenReady(true);
                }
            }
        }
    }


    public void pause() {
        if (player != null) {
            Logger.logVerbose("GExoPlayer", "pause");
            player.setPlayWhenReady(false);

            if (audioPlayer != null) {
                audioPlayer.setPlayWhenReady(false);
            }
        }
    }


    public void seekTo(long ms) {
        Logger.logVerbose("GExoPlayer", "seekTo:" + ms);
        if (player != null) {
            player.seekTo(ms);
        }
    }


    /**
     * While audio is disabled no seek happens. The audio player gets the same
     * setPlayWhenReady(false) as pause(), so its position is kept.
     */
    public void seekAudioTo(long ms) {
        Logger.logVerbose("GExoPlayer", "seekToAudio:" + ms);
        if (audioPlayer != null) {
            if (audioDisabled) {
                audioPlayer.setPlayWhenReady(false);
            } else {
                audioPlayer.seekTo(ms);
            }
        }
    }


    /**
     * The player's long millisecond position is narrowed to int, and 0 is returned once the player
     * has been released.
     */
    public int getCurrentPosition() {
        if (player != null) {
            return (int) player.getCurrentPosition();
        }
        return 0;
    }


    public int getAudioPosition() {
        if (audioPlayer != null) {
            return (int) audioPlayer.getCurrentPosition();
        }
        return 0;
    }


    public int getDuration() {
        if (player != null) {
            return (int) player.getDuration();
        }
        return 0;
    }


    public int getAudioDuration() {
        if (audioPlayer != null) {
            return (int) audioPlayer.getDuration();
        }
        return 0;
    }


    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }


    public void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }


    /**
     * Maps a menu index to a speed: 0 gives 0.5x, 1 gives 1.0x, and any other value, negative ones
     * included, falls through to 2.0x. Only the video player changes speed, so a separate audio
     * track keeps playing at its own rate.
     */
    public void setPlaybackSpeed(int index) {
        float speed = 2.0f;

        if (index == 0) {
            speed = 0.5f;
        } else if (index == 1) {
            speed = 1.0f;
        }

        if (player != null) {
            PlaybackParameters params = new PlaybackParameters(speed);
            player.setPlaybackParameters(params);
        }
    }


    /**
     * Order: clearVideoSurface(), detach the stored view, remove this listener, then stop() and
     * release(). Nulling player last turns every other method into a no-op. A second call finds
     * both players null and does nothing.
     */
    public void release() {
        if (player != null) {
            player.clearVideoSurface();

            if (videoView != null) {
                if (videoView instanceof SurfaceView) {
                    player.clearVideoSurfaceView((SurfaceView) videoView);
                } else if (videoView instanceof TextureVideoView) {
                    player.clearVideoTextureView((TextureView) videoView);
                }
            }

            player.removeListener(this);
            player.stop();
            player.release();
            player = null;
        }

        releaseAudio();
    }


    /**
     * Safe to call repeatedly. The listener is removed before stop and release, so the stop does
     * not report a state change back into the restore logic.
     */
    public void releaseAudio() {
        if (audioPlayer != null) {
            if (audioListener != null) {
                audioPlayer.removeListener(audioListener);
            }
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
    }


    // listener of the separate audio player
    private Player.EventListener audioListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_ENDED:
                    Logger.logDebug("GExoPlayer", "A] onPlayerStateChanged STATE_ENDED");
                    if (restoreOnEnd) {
                        seekTo(savedPosition);
                        seekAudioTo(savedAudioPosition);
                    }
                    break;
                case Player.STATE_READY:
                    Logger.logInfo("GExoPlayer", "A] onPlayerStateChanged STATE_READY:" + playWhenReady);
                    break;
                case Player.STATE_IDLE:
                    Logger.logVerbose("GExoPlayer", "A] onPlayerStateChanged STATE_IDLE");
                    break;
                default:
                    Logger.logDebug("GExoPlayer", "A] onPlayerStateChanged :" + playbackState);
                    break;
            }
        }

        // The remaining overrides only forward to the interface defaults and add no behaviour.
        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);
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
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }
    };


    /**
     * End-of-stream handling for the video player. It uses the same saved positions as
     * audioListener, and it also rewinds the audio player through seekAudioTo, which respects
     * audioDisabled.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case Player.STATE_ENDED:
                Logger.logDebug("GExoPlayer", "onPlayerStateChanged STATE_ENDED");
                if (restoreOnEnd) {
                    seekTo(savedPosition);
                    seekAudioTo(savedAudioPosition);
                }
                break;
            case Player.STATE_READY:
                Logger.logInfo("GExoPlayer", "onPlayerStateChanged STATE_READY:" + playWhenReady);
                break;
            default:
                Logger.logDebug("GExoPlayer", "onPlayerStateChanged :" + playbackState);
                break;
        }
    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
    }


    /**
     * Logs the duration after each seek completes. This is informational only.
     */
    @Override
    public void onSeekProcessed() {
        Logger.logInfo("GExoPlayer", "onSeekProcessed:" + getDuration());
    }



    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // A failing accessor or a null cause is caught here, so it prints a stack trace instead of
        // leaving the callback. Other types log only the toString line.
        try {
            Logger.logDebug("GExoPlayer", "onPlayerError " + error.toString());
            if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.getSourceException().getMessage());
            } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.getRendererException().getMessage());
            } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.getUnexpectedException().getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
    }

}
