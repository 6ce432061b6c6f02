/*
 * A seek bar that shows a strip of video frames between two draggable thumbs and reports the
 * selected span as start and end milliseconds. onSizeChanged sizes the track and thumb rectangles
 * and calls extractFrames, whose background thread reads the duration, derives pixelsPerMs and
 * minThumbGap, and posts scaled frames through the handler. handleMessage caches each frame on the
 * UI thread and invalidates, and onDraw paints frames, border, dim overlays and thumbs.
 * onTouchEvent moves the thumb rectangles and converts their positions to times with pixelsPerMs.
 * setVideo may come before or after sizing, since extraction starts only once trackWidth is
 * positive.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.WeakCallbackHandler;

import java.io.IOException;

public class TimeLineView extends AppCompatSeekBar implements Handler.Callback {

    private Bitmap thumbBitmap;
    private OnTimeLineChangeListener listener;

    private int viewWidth; // view width
    private int viewHeight; // view height
    private int trackWidth;
    private int thumbWidth = 0;
    private int frameHeight; // frame bitmap height

    /**
     * Stays 0 until an extraction has read the duration; onTouchEvent tests it before dividing by
     * it.
     */
    private float pixelsPerMs = 0; // pixels per millisecond of video

    private String videoPath;

    /**
     * The extractor thread sends one message per frame through it: what holds the extraction
     * number, arg1 the frame index and obj the bitmap.
     */
    private WeakCallbackHandler<TimeLineView> handler;
    /**
     * Keyed by frame index 0..count-1, so onDraw can walk it with get(i) in strip order.
     */
    private LongSparseArray<Bitmap> frameCache;
    /**
     * Counts the extractions started. Frames of an earlier one are dropped, and its thread is
     * waited for, so it cannot overwrite the duration and proportion of the new one.
     */
    private volatile int extraction;
    private Thread extractor;

    private Rect trackRect;
    private Rect leftThumbRect;
    private Rect rightThumbRect;

    private Paint borderPaint;
    private Paint thumbPaint;
    private Paint overlayPaint;

    /**
     * Finger position and thumb left edges captured on ACTION_DOWN; each move sets the thumb to
     * its down position plus the finger's total travel, not the per-event step.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int thumbDownLeft = 0;
    private int thumbDownRight = 0;

    private boolean draggingLeft = false;
    private boolean draggingRight = false;

    /**
     * Derived as pixelsPerMs * 3000; with a 600 px track and a 60000 ms video, pixelsPerMs is
     * 0.01, so the gap is 30 px.
     */
    private int minThumbGap; // minimum distance between the thumbs in pixels (3 seconds)
    private long videoDurationMs;

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.frameCache = new LongSparseArray<>();
        this.handler = new WeakCallbackHandler<>(this);
        loadResources();
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs from the constructor and again on reattach, because detaching recycles thumbBitmap and
     * nulls it.
     */
    private void loadResources() {
        thumbWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                29, getResources().getDisplayMetrics());

        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cut_slide);
    }

    public void setOnTimeLineChangeListener(OnTimeLineChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching recycled the thumb and the frames, so a view attached again loads them anew.
        if (thumbBitmap == null) {
            loadResources();
            // With a known width this restarts extraction for the stored path, refilling the cache
            // that detaching emptied.
            setVideo(videoPath);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
        if (frameCache != null) {
            for (int i = 0, len = frameCache.size(); i < len; i++) {
                Bitmap frame = frameCache.get(i);
                if (frame != null && !frame.isRecycled()) {
                    frame.recycle();
                }
            }
            frameCache.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change relayouts; recreating the rectangles puts both thumbs back at the
        // ends and a new extraction starts for the new track width.
        if (w != oldw) {
            viewWidth = w;
            viewHeight = h;

            // The thumbs sit outside the track at both ends; a 1080 px view with 87 px thumbs
            // leaves a 906 px track.
            trackWidth = viewWidth - thumbWidth * 2;

            frameHeight = viewHeight;

            Logger.logVerbose("TimeLineView", "w:" + w + "x" + h);

            // updateLayout runs first because the extractor reads frameHeight, set just above, to
            // size the frames.
            updateLayout();
            extractFrames(trackWidth);
        }
    }

    private void updateLayout() {
        trackRect = new Rect(thumbWidth, 0, viewWidth - thumbWidth, frameHeight);

        leftThumbRect = new Rect(0, 0, thumbWidth, frameHeight);
        rightThumbRect = new Rect(viewWidth - thumbWidth, 0, viewWidth, frameHeight);

        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.Bittersweet_100_F86464));
            borderPaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    2, getResources().getDisplayMetrics()));
            borderPaint.setStyle(Paint.Style.STROKE);
        }
        if (overlayPaint == null) {
            overlayPaint = new Paint();
            overlayPaint.setColor(Color.BLACK);
            overlayPaint.setAlpha(127);
            overlayPaint.setStyle(Paint.Style.FILL);
        }
        if (thumbPaint == null) {
            thumbPaint = new Paint();
            thumbPaint.setColor(ContextCompat.getColor(getContext(), R.color.Bittersweet_100_F86464));
            thumbPaint.setStyle(Paint.Style.FILL);
        }
    }

    // extract video frames and cache them into frameCache
    private void extractFrames(final int viewWidth) {
        if (!TextUtils.isEmpty(videoPath)) {
            // Tags this run so handleMessage can drop frames from any earlier run still posting,
            // and the loop below stops once a newer run begins.
            final int generation = ++extraction;
            final Thread previous = extractor;
            // Emptied here, on the calling thread, so frames from the old video vanish before the
            // new ones arrive.
            frameCache.clear();
            // Extract frames on new thread
            extractor = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waiting for the previous run keeps its late writes of videoDurationMs
                        // and pixelsPerMs from landing after this run's.
                        if (previous != null) {
                            previous.join();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(videoPath);
                        // extract duration
                        videoDurationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (RuntimeException e) {
                        // An unreadable file or a missing duration leaves the strip empty.
                        e.printStackTrace();
                        try {
                            retriever.release();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }

                    // Pixels of track per millisecond of video: a 600 px track over 60000 ms gives
                    // 0.01.
                    pixelsPerMs = viewWidth / (videoDurationMs * 1f);
                    minThumbGap = (int) (pixelsPerMs * 3000);

                    Logger.logVerbose("TimeLineView", "mProportion:" + pixelsPerMs
                            + " mMinimunWidth:" + minThumbGap
                            + " mMaxDuration:" + videoDurationMs
                            + " viewWidth:" + viewWidth + " duration:" + (viewWidth / pixelsPerMs));

                    // Reads the field, as the local of the same name is declared on the next line;
                    // a 170 px tall strip gives 100 px wide frames.
                    int frameWidth = (int) (frameHeight / 1.7f);
                    int frameHeight = TimeLineView.this.frameHeight;

                    // Enough frames to cover the track, rounding up: 906 px of 100 px frames gives
                    // 10, spaced 60000 / 10 = 6000 ms apart, and getFrameAtTime takes
                    // microseconds, hence the * 1000.
                    int count = (int) Math.ceil(viewWidth / (float) frameWidth);
                    long interval = videoDurationMs / count;

                    for (int i = 0; i < count && generation == extraction; i++) {
                        Bitmap bitmap = retriever.getFrameAtTime(i * interval * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        try {
                            // If no frame was returned, scaling throws and is caught, so null is
                            // posted; handleMessage stores it and onDraw skips it.
                            bitmap = Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        handler.obtainMessage(generation, i, 0, bitmap).sendToTarget();
                    }
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            extractor.start();
        }
    }

    public void setVideo(String path) {
        videoPath = path;
        // trackWidth is 0 before the first onSizeChanged, so an early call only stores the path
        // and onSizeChanged starts the extraction.
        if (trackWidth > 0) {
            extractFrames(trackWidth);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message puts one frame into the cache, here on the UI thread that draws it, unless
        // it comes from an earlier extraction, and triggers a redraw. Returning false leaves the
        // message unhandled for the Handler's own callback chain.
        if (msg.what == extraction) {
            frameCache.put(msg.arg1, (Bitmap) msg.obj);
        }
        invalidate();
        return false;
    }

    /**
     * Dims the frames that lie outside the selection but are not under a thumb: from the track
     * start up to the left thumb, and from the right thumb to the track end.
     */
    private void drawDimOverlay(Canvas canvas) {
        if (leftThumbRect != null && rightThumbRect != null) {
            Rect left = new Rect(thumbWidth, 0, leftThumbRect.left, frameHeight);
            canvas.drawRect(left, overlayPaint);

            Rect right = new Rect(rightThumbRect.right, 0, viewWidth - thumbWidth, frameHeight);
            canvas.drawRect(right, overlayPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (frameCache != null && frameCache.size() > 0) {
            int offset = 0;
            Bitmap bitmap;
            for (int i = 0, len = frameCache.size(); i < len; i++) {
                bitmap = frameCache.get(i);
                if (bitmap != null) {
                    int left = thumbWidth + offset;
                    // 最后一帧的绘制位置修正，使之不超过视图
                    if (left + bitmap.getWidth() > trackWidth + thumbWidth) {
                        left = thumbWidth + trackWidth - bitmap.getWidth();
                    }
                    canvas.drawBitmap(bitmap, left, 0, null);

                    offset += bitmap.getWidth();
                }
            }
        }

        // trackRect's edges follow the thumbs during drags, so this border outlines only the
        // selected span.
        if (trackRect != null) {
            canvas.drawRect(trackRect, borderPaint);
            drawDimOverlay(canvas);
        }

        // draw thumbs
        if (leftThumbRect != null) {
            // Painted after the frames and overlay so the thumbs sit on top; the seek bar's own
            // drawing follows last.
            canvas.drawBitmap(thumbBitmap, null, leftThumbRect, null);
        }
        if (rightThumbRect != null) {
            canvas.drawBitmap(thumbBitmap, null, rightThumbRect, null);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();

                // check left thumb moving
                if (leftThumbRect.contains(touchDownX, touchDownY)) {
                    draggingLeft = true;
                    thumbDownLeft = leftThumbRect.left;
                }
                // check right thumb moving
                else if (rightThumbRect.contains(touchDownX, touchDownY)) {
                    draggingRight = true;
                    thumbDownRight = rightThumbRect.left;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int curX = (int) event.getX();

                // Thumbs move only once the duration is read, as the times divide by pixelsPerMs.
                if ((draggingLeft || draggingRight) && pixelsPerMs > 0) {
                    if (draggingLeft) {
                        int targetLeft = thumbDownLeft + (curX - touchDownX);

                        if (targetLeft < 0) {
                            targetLeft = 0;
                        } else if (targetLeft > rightThumbRect.left - thumbWidth - minThumbGap) {
                            targetLeft = rightThumbRect.left - thumbWidth - minThumbGap;
                        }

                        leftThumbRect.left = targetLeft;
                        leftThumbRect.right = leftThumbRect.left + thumbWidth;

                        trackRect.left = leftThumbRect.right;
                        invalidate();
                    }
                    // moving right time line
                    else if (draggingRight) {
                        int targetLeft = thumbDownRight + (curX - touchDownX);

                        // Bounds the right thumb by the view's right edge and by minThumbGap past
                        // the left thumb's right edge.
                        if (targetLeft > viewWidth - thumbWidth) {
                            targetLeft = viewWidth - thumbWidth;
                        } else if (targetLeft < leftThumbRect.right + minThumbGap) {
                            targetLeft = leftThumbRect.right + minThumbGap;
                        }

                        rightThumbRect.left = targetLeft;
                        rightThumbRect.right = rightThumbRect.left + thumbWidth;

                        trackRect.right = rightThumbRect.left;
                        invalidate();
                    }
                    // notify listener
                    if (listener != null) {
                        // The left thumb's left edge equals its offset into the track, and the
                        // right thumb's left edge minus thumbWidth does too; with pixelsPerMs 0.01
                        // a left edge at 30 gives 3000 ms, and the right thumb at its end (offset
                        // 600) gives 60000 ms.
                        listener.onTimeLineChanged(
                                (int) (leftThumbRect.left / pixelsPerMs),
                                (int) ((rightThumbRect.left - thumbWidth) / pixelsPerMs));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingLeft = false;
                draggingRight = false;
                break;
        }

        // Every event is consumed here, so the seek bar's own touch handling never runs.
        return true;
    }

    public interface OnTimeLineChangeListener {
        /**
         * Times are in milliseconds from the start of the video.
         */
        void onTimeLineChanged(int startMs, int endMs);
    }
}
