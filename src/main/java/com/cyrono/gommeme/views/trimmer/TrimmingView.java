/*
 * Lets the user pick a time range of a video or audio source on a horizontally scrolling strip of
 * thumbnails with a RangeSeekBar over it, and keeps an ExoPlayerWrapper in step. setVideoSource or
 * setAudioSource works out how many milliseconds each pixel stands for, fills the strip with
 * placeholders and extracts frames on TaskRunner. Scrolling the strip shifts the seek bar's
 * selection by scrollTimeOffset, and dragging thumbs pauses playback and seeks. start and pause
 * control a 25 ms loop that moves the progress marker and jumps back to startPosition at
 * endPosition. setPlayer must precede setAudioSource, start and pause, which use the player
 * without a null check.
 */
package com.cyrono.gommeme.views.trimmer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrono.gommeme.GomMemeApplication;
import com.cyrono.gommeme.R;
import com.cyrono.gommeme.main.player.ExoPlayerWrapper;
import com.cyrono.gommeme.util.DisplayUtils;
import com.cyrono.gommeme.util.Logger;

/**
 * 미디어를 구간편집하는 뷰.
 */
public class TrimmingView extends FrameLayout {
    private static final String TAG = "VideoTrimmingView";
    public static final int SCREEN_WIDTH = DisplayUtils.getScreenWidth(GomMemeApplication.getAppContext());
    public static final int EDGE_WIDTH = DisplayUtils.dpToPx(GomMemeApplication.getAppContext(),53);
    /**
     * Width of the strip between the two edge margins; e.g. a 1080 px screen with EDGE_WIDTH at
     * 159 px gives 762 px.
     */
    public static final int TIMELINE_WIDTH = SCREEN_WIDTH - EDGE_WIDTH * 2;
    /**
     * A tenth of the timeline, so ten thumbnails span it: 76 px in the example above, after
     * integer division.
     */
    private static final int THUMB_WIDTH = (SCREEN_WIDTH - EDGE_WIDTH * 2) / 10;
    private static final int THUMB_HEIGHT = DisplayUtils.dpToPx(GomMemeApplication.getAppContext(),66);

    private RecyclerView recyclerView;
    private LinearLayout seekBarContainer;
    private TrimDimView dimView;
    private RangeSeekBar rangeSeekBar;
    private ExoPlayerWrapper player;
    private TextView titleView;

    private String videoPath;
    private int thumbCount;
    private boolean audioMode;
    /**
     * Longest selectable span in ms: 30 s for video, the player's duration in audio mode.
     */
    public int durationLimit = 30 * 1000;
    /**
     * Scroll offset at the last onScrolled that changed the range, used to skip callbacks that
     * report no movement.
     */
    private int lastScrollX;
    /**
     * Selected range in ms of the source, with scrollTimeOffset already added; getStartTime and
     * getEndTime return it.
     */
    private long startPosition;
    private long endPosition;
    /**
     * Initial window length: the duration or durationLimit, whichever is smaller.
     */
    private long maxDuration;
    /**
     * On-screen width of the visible time window, not of the whole strip.
     */
    private int timelinePixels = TIMELINE_WIDTH;
    private float pixelsPerMs;
    /**
     * Source milliseconds per strip pixel, used to turn scroll distance into scrollTimeOffset.
     */
    private float msPerPixel;
    /**
     * Whether playback was on when a drag or scroll began, so it can resume when the gesture ends.
     */
    private boolean wasPlayingFlag = false;
    /**
     * Milliseconds that the strip's scroll adds to the seek bar's selected values.
     */
    private long scrollTimeOffset = 0;

    private ThumbnailAdapter thumbAdapter;
    private ItemSpacingDecoration spacingDecoration;

    private Handler handler = new Handler();
    /**
     * Body of the progress loop; updateProgress re-posts it every 25 ms.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public TrimmingView(Context context) {
        this(context, null);
    }

    public TrimmingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimmingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.video_trimming_view, this, true);

        seekBarContainer = findViewById(R.id.seekBarLayout);
        titleView = findViewById(R.id.txt_title);
        recyclerView = findViewById(R.id.recyclerView);
        dimView = findViewById(R.id.dimView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        thumbAdapter = new ThumbnailAdapter(context);
        recyclerView.setAdapter(thumbAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Playback resumes only if the drag or fling interrupted it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (player != null && wasPlayingFlag) {
                        player.play();
                        start();
                    }
                    wasPlayingFlag = false;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (player != null) {
                        // The playing state is captured once per gesture, so a drag that turns
                        // into settling does not overwrite true with the already-paused state.
                        if (!wasPlayingFlag) {
                            wasPlayingFlag = player.isPlaying();
                            player.pause();
                            pause();
                        }
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if (player != null && !wasPlayingFlag) {
                        wasPlayingFlag = player.isPlaying();
                        player.pause();
                        pause();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The dim overlay follows the edges of the first and last visible thumbnails.
                View firstView = recyclerView.getLayoutManager().getChildAt(0);
                View lastView = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);

                if (firstView != null && lastView != null) {
                    dimView.setRange(firstView.getLeft(), lastView.getRight());
                }

                int scrollX = getScrollOffset();
                // Callbacks with no change in offset are ignored, which avoids a redundant seek.
                if (Math.abs(lastScrollX - scrollX) == 0) {
                    return;
                }
                // scrollX equals -EDGE_WIDTH when the first thumbnail's left edge sits at
                // EDGE_WIDTH, which gives the same 0 as the formula below.
                if (scrollX == -EDGE_WIDTH) {
                    scrollTimeOffset = 0;
                    Logger.logDebug(TAG, "onScrolled");
                } else {
                    // Pixels scrolled past that start, times msPerPixel; e.g. 100 px at about
                    // 39.47 ms/px gives about 3947 ms.
                    scrollTimeOffset = (long) (msPerPixel * (EDGE_WIDTH + scrollX));
                    Logger.logVerbose(TAG, "onScrolled:" + scrollTimeOffset);
                }
                // Selected values are relative to the visible window, so adding the offset turns
                // them into source times.
                startPosition = rangeSeekBar.getSelectedMinValue() + scrollTimeOffset;
                endPosition = rangeSeekBar.getSelectedMaxValue() + scrollTimeOffset;
                seekTo((int) startPosition);
                rangeSeekBar.setAbsoluteRange(startPosition, endPosition);
                rangeSeekBar.invalidate();
                lastScrollX = scrollX;
            }
        });

        // thumbCount is still 0 here; prepareTimeline passes the real count through setItemCount.
        spacingDecoration = new ItemSpacingDecoration(EDGE_WIDTH, thumbCount);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    /**
     * An existing bar is reset to the new range and the strip scrolled back to the start;
     * otherwise a bar is built, given its listener and added to seekBarContainer.
     */
    private void setupRangeSeekBar() {
        if (rangeSeekBar != null) {
            rangeSeekBar.setAbsoluteRange(startPosition, endPosition);
            rangeSeekBar.reset();
            rangeSeekBar.setSelectedMinValue(startPosition);
            rangeSeekBar.setSelectedMaxValue(endPosition);
            rangeSeekBar.setNotifyWhileDragging(true);
            recyclerView.scrollToPosition(0);
        } else {
            rangeSeekBar = new RangeSeekBar(getContext(), startPosition, endPosition, audioMode);
            rangeSeekBar.setSelectedMinValue(startPosition);
            rangeSeekBar.setSelectedMaxValue(endPosition);
            rangeSeekBar.setAbsoluteRange(startPosition, endPosition);
            rangeSeekBar.setNotifyWhileDragging(true);
            rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
                @Override
                 public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
                    // For the min or max thumb, the new bounds plus scrollTimeOffset become the
                    // range, and the player previews the edge being moved.
                    if (pressedThumb != RangeSeekBar.Thumb.PROGRESS) {
                        startPosition = minValue + scrollTimeOffset;
                        endPosition = maxValue + scrollTimeOffset;
                        switch (action) {
                            // A press pauses playback and remembers whether it was on; a release
                            // seeks to the range start and resumes if it was.
                            case MotionEvent.ACTION_DOWN:
                                if (player != null) {
                                    wasPlayingFlag = player.isPlaying();
                                    player.pause();
                                    pause();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                seekTo((int) startPosition);
                                if (player != null && wasPlayingFlag) {
                                    player.play();
                                    start();
                                }
                                wasPlayingFlag = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                int moveTime = (int) (pressedThumb == RangeSeekBar.Thumb.MIN ? startPosition : endPosition);
                                seekTo(moveTime);
                                break;
                        }
                        // Keeps the bar's absolute range equal to the selection in source time.
                        bar.setAbsoluteRange(startPosition, endPosition);
                    } else {
                        // For the progress thumb, the player seeks to minValue as given, without
                        // adding scrollTimeOffset.
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                if (player != null) {
                                    wasPlayingFlag = player.isPlaying();
                                    player.pause();
                                    pause();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                seekTo((int) minValue);
                                if (player != null && wasPlayingFlag) {
                                    player.play();
                                    start();
                                }
                                wasPlayingFlag = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                seekTo((int) minValue);
                                break;
                        }
                    }
                }
            });

            rangeSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            seekBarContainer.addView(rangeSeekBar);
        }
    }

    /**
     * Horizontal scroll in pixels, assuming every thumbnail has the same width; e.g. first visible
     * item 2, 76 px wide, with left -20 gives 2*76 + 20 = 172.
     */
    private int getScrollOffset() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        View firstChild = layoutManager.findViewByPosition(firstPosition);
        int itemWidth = firstChild.getWidth();

        return firstPosition * itemWidth - firstChild.getLeft();
    }

    public void setPlayer(ExoPlayerWrapper player) {
        this.player = player;
    }

    public void setAudioPlayerDisabled(boolean disabled) {
        player.setAudioDisabled(disabled);
    }

    public void setAudioSource(String sourcePath, String title, long duration) {
        audioMode = true;
        // Needs setPlayer first, since the limit comes from the player's duration.
        durationLimit = player.getDuration();
        // The title text is stored, but the view stays hidden.
        titleView.setVisibility(GONE);
        titleView.setText(title);
        prepareTimeline(sourcePath, duration);
    }

    public void setVideoSource(String sourcePath, long duration) {
        audioMode = false;
        durationLimit = 30 * 1000;
        titleView.setVisibility(GONE);
        prepareTimeline(sourcePath, duration);
    }

    /**
     * Computes the strip size and scale. When the same path is shown again it only resets the seek
     * bar; otherwise it rebuilds the thumbnails and the seek bar.
     */
    private void prepareTimeline(String sourcePath, long duration) {
        startPosition = 0;
        int availableTimeWidth;
        lastScrollX = 0;
        scrollTimeOffset = 0;

        // Short sources fill the timeline with ten thumbnails, and longer ones get ten per
        // durationLimit; e.g. 90 s with a 30 s limit gives 30 thumbnails over 30*76 = 2280 px,
        // scrolled through a 30 s window.
        if (duration <= durationLimit) {
            thumbCount = 10;
            availableTimeWidth = timelinePixels;
            endPosition = duration;
        } else {
            thumbCount = (int) (duration * 1f / (durationLimit * 1f) * 10);
            availableTimeWidth = (timelinePixels / 10) * thumbCount;
            endPosition = durationLimit;
        }

        maxDuration = endPosition;
        // e.g. 90000 ms over 2280 px is about 39.47 ms per pixel.
        msPerPixel = duration * 1f / ((availableTimeWidth * 1f));
        // Pixels per ms of the visible window, e.g. 762 px / 30000 ms.
        pixelsPerMs = (timelinePixels * 1f) / (endPosition - startPosition);

        // For the same path, the thumbnails are kept and only the range is reset.
        if (!TextUtils.isEmpty(videoPath) && videoPath.equals(sourcePath)) {
            setupRangeSeekBar();
            return;
        }
        thumbAdapter.clear();
        videoPath = sourcePath;

        spacingDecoration.setItemCount(thumbCount);

        Logger.logVerbose(TAG, "setVideoPath:" + sourcePath);
        Logger.logVerbose(TAG, "setVideoPath duration:" + duration + " / " + durationLimit);
        Logger.logVerbose(TAG, "setVideoPath thumbCount:" + thumbCount);
        Logger.logVerbose(TAG, "setVideoPath mLeftProgressPos:" + startPosition + " mRightProgressPos:" + endPosition);

        // One null entry per thumbnail, each replaced later by index through setThumbnail.
        for (int i = 0; i < thumbCount; i++) {
            thumbAdapter.addThumbnail(null);
        }
        // Dropping the old bar makes setupRangeSeekBar build a fresh one for the new range.
        if (rangeSeekBar != null) {
            seekBarContainer.removeAllViews();
            rangeSeekBar = null;
        }

        setupRangeSeekBar();

        extractThumbnails(sourcePath, thumbCount, 0, duration, new ResultCallback<Bitmap, Integer>() {
            @Override
            public void onResult(final Bitmap result, final Integer index) {
                // A frame that could not be produced leaves its placeholder in place.
                if (result == null) {
                    return;
                }
                // The adapter update is passed to UiPoster rather than run on the extraction
                // thread.
                UiPoster.post("", new Runnable() {
                    @Override
                     public void run() {
                        thumbAdapter.setThumbnail(result, index);
                        Logger.logVerbose(TAG, "mVideoTrimmerAdapter:" + thumbAdapter.getItemCount() + " index:" + index);
                    }
                }, 0);
            }
        });
    }

    /**
     * Extracts thumbnailCount images across startTime to endTime on a TaskRunner thread and
     * reports each one with its index; the empty group and key make the task untracked and
     * scheduled at once.
     */
    private void extractThumbnails(final String sourcePath, final int thumbnailCount, final long startTime, final long endTime, final ResultCallback<Bitmap, Integer> resultCallback) {
        TaskRunner.submit(new TaskRunner.Task("", 0, "") {
            @Override
            public void doWork() {
                try {
                    // Spacing between frames; e.g. 30000 ms over 10 thumbnails gives 3333 ms, with
                    // frames at 0, 3333 and so on up to 29997. thumbnailCount must be at least 2.
                    final long interval = (endTime - startTime) / (thumbnailCount - 1);

                    Bitmap waveBitmap = null;
                    // Audio mode reports one waveform tile on a dark background for every index.
                    if (audioMode) {
                        waveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wave);
                        waveBitmap = Bitmap.createScaledBitmap(waveBitmap, THUMB_WIDTH, THUMB_HEIGHT, false);

                        Bitmap bitmap = Bitmap.createBitmap(waveBitmap.getWidth(), waveBitmap.getHeight(), waveBitmap.getConfig());
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.parseColor("#191919"));
                        canvas.drawBitmap(waveBitmap, 0, 0, null);

                        for (int i = 0; i < thumbnailCount; i++) {
                            resultCallback.onResult(bitmap, i);
                        }

                        // Only the scaled source is recycled; the composed tile was handed to
                        // every callback.
                        waveBitmap.recycle();
                    } else {
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(sourcePath);

                        for (int i = 0; i < thumbnailCount; i++) {
                            long time = (startTime + (interval * i));
                            // getFrameAtTime expects microseconds, hence time * 1000;
                            // OPTION_CLOSEST_SYNC takes the nearest sync frame.
                            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            try {
                                // If no frame was returned, scaling throws and the error is
                                // printed, but the null bitmap is still reported, which the
                                // callback skips.
                                bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, THUMB_HEIGHT, false);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            resultCallback.onResult(bitmap, i);
                        }

                        mediaMetadataRetriever.release();
                    }
                } catch (Throwable e) {
                    // Errors go to the default uncaught handler instead of ending silently in the
                    // worker.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    private void seekTo(int msec) {
        Logger.logInfo(TAG, "seekTo:" + msec);

        if (player != null) {
            // In audio mode the audio track moves to msec while the main player is reset to 0.
            if (audioMode) {
                player.seekAudioTo(msec);
                player.seekTo(0);
            } else {
                player.seekTo(msec);
            }
        }
    }

    public void start() {
        Logger.logInfo(TAG, "start");
        // Any queued progress update is cancelled first, so only one loop runs.
        pause();
        // The range start goes to the audio saved position in audio mode and to the video one
        // otherwise; the other saved position is zeroed.
        if (audioMode) {
            player.setSavedPosition(0);
            player.setSavedAudioPosition((int) startPosition);
        } else {
            player.setSavedPosition((int) startPosition);
            player.setSavedAudioPosition(0);
        }
        handler.post(progressUpdater);
    }

    public void pause() {
        Logger.logDebug(TAG, "pause");
        player.setSavedPosition(0);
        handler.removeCallbacks(progressUpdater);
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    /**
     * Range bounds in ms, narrowed to int.
     */
    public int getStartTime() {
        return (int) startPosition;
    }

    public int getEndTime() {
        return (int) endPosition;
    }

    /**
     * Keeps playback inside the range by seeking back to startPosition at or past endPosition; the
     * loop stops when rangeSeekBar is null or pause removes the callback.
     */
    private void updateProgress() {
        if (rangeSeekBar != null) {
            final long nowPosition = audioMode ? player.getAudioPosition() : player.getCurrentPosition();
            rangeSeekBar.setProgressTime(nowPosition);

            if (nowPosition >= endPosition) {
                seekTo((int) startPosition);
            }

            handler.postDelayed(progressUpdater, 25);
        }
    }
}
