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
import com.google.android.exoplayer2.ac;
import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.ae;
import com.google.android.exoplayer2.d.c;
import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.extractor.e_2;
import com.google.android.exoplayer2.h;
import com.google.android.exoplayer2.source.k;
import com.google.android.exoplayer2.t;
import com.google.android.exoplayer2.u;
import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.util.ab;
import com.google.android.exoplayer2.v;

/**
 * Holds one video player and an optional second player for a separate audio track. The two stay in
 * step only through the calls made here. The instance is also the video player's listener, so
 * end-of-playback handling runs in this class.
 */
public class ExoPlayerWrapper implements u.a_2 {

    private Context context;

    private ad player;
    private ad audioPlayer;

    private c trackSelector;

    /**
     * When set, a state-4 report from either player sends both players back to the saved positions
     * below.
     */
    private boolean restoreOnEnd = false;
    private int savedPosition = 0;
    private int savedAudioPosition = 0;

    private boolean audioDisabled = false;

    private f.a_2 dataSourceFactory;

    private View videoView;

    public ExoPlayerWrapper(Context context){
        this.context = context;

        // prepareAudio() builds its own factory the same way instead of reusing this one.
        dataSourceFactory = new m(this.context, ab.a(this.context, "gommeme"));

        com.google.android.exoplayer2.f renderersFactory = new com.google.android.exoplayer2.f(context, 2);

        com.google.android.exoplayer2.d.a_2.a_3 videoTrackSelectionFactory = new com.google.android.exoplayer2.d.a_2.a_3();
        c.c_2 params = new c.d().a();
        trackSelector = new c(videoTrackSelectionFactory);
        trackSelector.a(params);

        player = h.a(context, renderersFactory, trackSelector);

        player.a(ac.b);

        // release() removes this listener before tearing the player down.
        player.a(this);
    }


    public void addListener(u.a_2 listener) {
        if (player != null)
            player.a(listener);
    }


    public void removeListener(u.a_2 listener) {
        if (player != null)
            player.b(listener);
    }


    public ad getPlayer() {
        return player;
    }


    public void setSurface(Surface surface) {
        if (player != null)
            player.a(surface);
    }


    /**
     * Only a SurfaceView or a TextureVideoView is attached. Any other non-null View is still
     * stored but not attached. A null view, or a call after release(), leaves videoView unchanged.
     */
    public void setVideoView(View v) {
        if (player != null && v != null) {
            if (v instanceof SurfaceView) {
                player.a((SurfaceView) v);
            } else if (v instanceof TextureVideoView) {
                // This cast relies on TextureVideoView being a TextureView, and throws otherwise.
                // release() detaches through the same two checks.
                player.a((TextureView) v);
            }
            videoView = v;
        }
    }


    /**
     * Does nothing after release(). Makes the same b(true) call as play() before handing over the
     * source.
     */
    public void prepareVideo(Uri uri) {
        if (player != null) {
            k videoSource =
                    new k.a_2(dataSourceFactory)
                            .a(new e_2())
                            .a(uri);

            player.b(true);
            player.a(videoSource);
        }
    }


    /**
     * Each call first discards the previous audio player, so at most one exists. Unlike the video
     * side, this runs even after release(). It starts with the b(false) call that pause() uses.
     */
    public void prepareAudio(Uri uri) {
        releaseAudio();

        f.a_2 dataSourceFactory = new m(context, ab.a(context, "gommeme"));
        k videoSource =
                new k.a_2(dataSourceFactory)
                        .a(new e_2())
                        .a(uri);
        com.google.android.exoplayer2.f renderersFactory = new com.google.android.exoplayer2.f(context, 2);

        com.google.android.exoplayer2.d.a_2.a_3 videoTrackSelectionFactory = new com.google.android.exoplayer2.d.a_2.a_3();
        c.c_2 params = new c.d().a();
        c audioTrackSelector = new c(videoTrackSelectionFactory);
        audioTrackSelector.a(params);

        audioPlayer = h.a(context, renderersFactory, audioTrackSelector);
        audioPlayer.a(ac.b);
        audioPlayer.b(false);
        // audioListener is set by a field initialiser, so it is already non-null when this runs.
        audioPlayer.a(audioListener);

        audioPlayer.a(videoSource);
    }


    public void setRestoreOnEnd(boolean restoreOnEnd) {
        this.restoreOnEnd = restoreOnEnd;
    }


    public void setAudioDisabled(boolean audioDisabled) {
        this.audioDisabled = audioDisabled;
    }


    /**
     * Values are in ms and are read only by the state-4 handlers when restoreOnEnd is set.
     */
    public void setSavedPosition(int ms) {
        savedPosition = ms;
    }


    public void setSavedAudioPosition(int ms) {
        this.savedAudioPosition = ms;
    }


    public int getSavedAudioPosition() {
        return savedAudioPosition;
    }


    // state 3 = ready
    public boolean isPlaying() {
        return player != null && (player.i() == 3 && player.l());
    }


    // state 4 = ended
    public boolean isEnded() {
        return player != null && player.i() == 4;
    }


    public boolean hasVideoFormat() {
        return player != null
                && player.f() != null;
    }


    public void play() {
        if (player != null) {
            Logger.logVerbose("GExoPlayer", "start:" + player.d());
            player.b(true);

            // audioDisabled only keeps the audio player held. The player stays prepared and keeps
            // its position.
            if (audioPlayer != null) {
                if (audioDisabled) {
                    audioPlayer.b(false);
                } else {
                    audioPlayer.b(true);
                }
            }
        }
    }


    public void pause() {
        if (player != null) {
            Logger.logVerbose("GExoPlayer", "pause");
            player.b(false);

            if (audioPlayer != null) {
                audioPlayer.b(false);
            }
        }
    }


    public void seekTo(long ms) {
        Logger.logVerbose("GExoPlayer", "seekTo:" + ms);
        if (player != null) {
            player.a(ms);
        }
    }


    /**
     * While audio is disabled no seek happens. The audio player gets the same b(false) as pause(),
     * so its position is kept.
     */
    public void seekAudioTo(long ms) {
        Logger.logVerbose("GExoPlayer", "seekToAudio:" + ms);
        if (audioPlayer != null) {
            if (audioDisabled) {
                audioPlayer.b(false);
            } else {
                audioPlayer.a(ms);
            }
        }
    }


    public int getCurrentPosition() {
        if (player != null) {
            // The value is narrowed to int, which holds up to Integer.MAX_VALUE ms, about 24.8
            // days. Returns 0 after release().
            return (int) player.r();
        }
        return 0;
    }


    public int getAudioPosition() {
        if (audioPlayer != null) {
            return (int) audioPlayer.r();
        }
        return 0;
    }


    public int getDuration() {
        if (player != null) {
            return (int) player.j();
        }
        return 0;
    }


    public int getAudioDuration() {
        if (audioPlayer != null) {
            return (int) audioPlayer.j();
        }
        return 0;
    }


    public void setVolume(float volume) {
        if (player != null) {
            player.a(volume);
        }
    }


    public void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.a(volume);
        }
    }


    /**
     * Maps 0 to 0.5x and 1 to 1.0x. Every other index, including negatives, gives 2.0x. Only the
     * video player is changed.
     */
    public void setPlaybackSpeed(int index) {
        float speed = 2.0f;

        if (index == 0) {
            speed = 0.5f;
        } else if (index == 1) {
            speed = 1.0f;
        }

        if (player != null) {
            t params = new t(speed);
            player.a(params);
        }
    }


    /**
     * Order: c(), detach the stored view, remove this listener, then a() and q(). Nulling player
     * last turns every other method into a no-op. A second call finds both players null and does
     * nothing.
     */
    public void release() {
        if (player != null) {
            player.c();

            if (videoView != null) {
                if (videoView instanceof SurfaceView) {
                    player.b((SurfaceView) videoView);
                } else if (videoView instanceof TextureVideoView) {
                    player.b((TextureView) videoView);
                }
            }

            player.b(this);
            player.a();
            player.q();
            player = null;
        }

        releaseAudio();
    }


    /**
     * Does nothing when no audio player exists. Afterwards the audio getters return 0.
     */
    public void releaseAudio() {
        if (audioPlayer != null) {
            if (audioListener != null) {
                audioPlayer.b(audioListener);
            }
            audioPlayer.a();
            audioPlayer.q();
            audioPlayer = null;
        }
    }


    // listener of the separate audio player; playback states: 1 = idle, 3 = ready, 4 = ended
    private u.a_2 audioListener = new u.a_2() {
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case 4:
                    Logger.logDebug("GExoPlayer", "A] onPlayerStateChanged STATE_ENDED");
                    // If the audio track ends first, the video is rewound as well as the audio.
                    if (restoreOnEnd) {
                        seekTo(savedPosition);
                        seekAudioTo(savedAudioPosition);
                    }
                    break;
                case 3:
                    Logger.logInfo("GExoPlayer", "A] onPlayerStateChanged STATE_READY:" + playWhenReady);
                    break;
                case 1:
                    Logger.logVerbose("GExoPlayer", "A] onPlayerStateChanged STATE_IDLE");
                    break;
                default:
                    Logger.logDebug("GExoPlayer", "A] onPlayerStateChanged :" + playbackState);
                    break;
            }
        }

        @Override
        public void n() {
            v.a(this);
        }

        @Override
        public void a(ae timeline, Object manifest, int reason) {
            v.a(this, timeline, manifest, reason);
        }

        @Override
        public void a(ExoPlaybackException error) {
            v.a(this, error);
        }

        @Override
        public void c(boolean isLoading) {
            v.a(this, isLoading);
        }

        @Override
        public void d(int shuffleModeEnabled) {
            v.a(this, shuffleModeEnabled);
        }

        @Override
        public void a(com.google.android.exoplayer2.source.ae trackGroups, g trackSelections) {
            v.a(this, trackGroups, trackSelections);
        }

        @Override
        public void a(t playbackParameters) {
            v.a(this, playbackParameters);
        }
    };


    // playback states: 3 = ready, 4 = ended
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 4:
                Logger.logDebug("GExoPlayer", "onPlayerStateChanged STATE_ENDED");
                // The end of the video rewinds both players. While audio is disabled, seekAudioTo
                // still skips the audio seek.
                if (restoreOnEnd) {
                    seekTo(savedPosition);
                    seekAudioTo(savedAudioPosition);
                }
                break;
            case 3:
                Logger.logInfo("GExoPlayer", "onPlayerStateChanged STATE_READY:" + playWhenReady);
                break;
            default:
                Logger.logDebug("GExoPlayer", "onPlayerStateChanged :" + playbackState);
                break;
        }
    }


    @Override
    public void a(ae timeline, Object manifest, int reason) {
        v.a(this, timeline, manifest, reason);
    }


    @Override
    public void n() {
        Logger.logInfo("GExoPlayer", "onSeekProcessed:" + getDuration());
    }



    // error types: 0 = source, 1 = renderer, 2 = unexpected
    @Override
    public void a(ExoPlaybackException error) {
        // A failing accessor or a null cause is caught here, so it prints a stack trace instead of
        // leaving the callback. Types outside 0–2 log only the toString line.
        try {
            Logger.logDebug("GExoPlayer", "onPlayerError " + error.toString());
            if (error.a == 0) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.a().getMessage());
            } else if (error.a == 1) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.b().getMessage());
            } else if (error.a == 2) {
                Logger.logDebug("GExoPlayer", "onPlayerError " + error.c().getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void c(boolean isLoading) {
        v.a(this, isLoading);
    }


    @Override
    public void d(int shuffleModeEnabled) {
        v.a(this, shuffleModeEnabled);
    }


    @Override
    public void a(com.google.android.exoplayer2.source.ae trackGroups, g trackSelections) {
        v.a(this, trackGroups, trackSelections);
    }


    @Override
    public void a(t playbackParameters) {
        v.a(this, playbackParameters);
    }

}
