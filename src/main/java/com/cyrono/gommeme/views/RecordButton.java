/*
 * Draws recording progress as arcs around a white ring, with a tinted stop icon while recording.
 * Elapsed milliseconds become pixels along a track one view width long, then degrees, so the full
 * width equals 360 degrees. Callers run setMaxDuration, then for each take call startSegment,
 * setProgress repeatedly and addSegmentEnd; undoSegment removes the latest take. Each segment
 * stores an absolute pixel end, and every arc is swept from the top to that end, with a short
 * white marker at each finished end.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

import java.util.ArrayList;

public class RecordButton extends View {
    private Paint circlePaint;
    private Paint progressPaint;
    private Paint markerPaint;
    private int strokeWidth;
    /**
     * Stays 0 until both a width and a maximum duration are known; setMaxDuration only recomputes
     * it while it is still 0.
     */
    private float pxPerMs = 0;
    private float degreesPerPx = 0;
    private int viewWidth;
    private int viewHeight;
    private RectF arcRect;
    private int radius;
    private long progress;
    private long maxDuration;
    /**
     * Pixel spans on the track. Each new segment's left is the previous right, so positions
     * accumulate across takes.
     */
    private ArrayList<RectF> segments = new ArrayList<>();
    /**
     * Pixel end positions of finished takes, used for the markers and by getTotalDuration.
     */
    private ArrayList<Float> segmentEnds = new ArrayList<>();
    private long segmentStart;
    private Paint iconPaint;
    private boolean isRecording = false;
    private Rect iconRect;
    private Bitmap stopBitmap;

    public RecordButton(Context context) { this(context, null); }
    public RecordButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @Override
    protected void onDetachedFromWindow() {
        if(stopBitmap != null) {
            stopBitmap.recycle();
            stopBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view put back after a detach decodes the stop icon again.
        if(stopBitmap == null) {
            stopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
        }
    }

    private void initPaints() {
        strokeWidth = DisplayUtils.dpToPx(getContext(), 4.0F);
        stopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stop);

        circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setAntiAlias(true);

        progressPaint = new Paint();
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.LightSlateBlue_100_9874FF));
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.BUTT);

        markerPaint = new Paint();
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStrokeWidth(strokeWidth);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setAntiAlias(true);
        markerPaint.setStrokeCap(Paint.Cap.BUTT);

        iconPaint = new Paint();
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColorFilter(new PorterDuffColorFilter(progressPaint.getColor(), PorterDuff.Mode.SRC_ATOP));
    }

    private void updateLayout() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // The radius comes from the width and leaves half a stroke inside the edge; arcRect below
        // is inset the same way.
        radius = (viewWidth - strokeWidth) / 2;
        int centerX = viewWidth / 2;
        int halfSize = DisplayUtils.dpToPx(getContext(), 20.0F) / 2;

        if(viewWidth > 0 && maxDuration > 0) {
            // Example: a 200 px width and a 15000 ms maximum give 0.0133 px per ms and 1.8 degrees
            // per px, so 7500 ms maps to 100 px and 180 degrees.
            pxPerMs = (viewWidth) / (maxDuration * 1f);
            // Uses centerX for both axes, so the 20dp icon box is centered when the view is
            // square.
            iconRect = new Rect(centerX - halfSize, centerX - halfSize, centerX + halfSize, centerX + halfSize);
            degreesPerPx = 360f / (viewWidth);
            arcRect = new RectF(strokeWidth/2, strokeWidth/2, viewWidth - strokeWidth/2, viewHeight - strokeWidth/2);
        }
    }

    private RectF getLastRect() {
        // With no segments, a new rect is returned and not stored, so updates to it are discarded.
        return segments.size() > 0 ? segments.get(segments.size() - 1) : new RectF(0, 0, 0, 0);
    }

    private void updateLastSegment() {
        RectF last = getLastRect();
        // Width is the time spent in the current take. Example: a take started at 1000 with
        // progress 4000 gives 3000 ms, which is 40 px at the rate above.
        float width = pxPerMs * (progress - segmentStart);
        last.right = last.left + width;
        last.bottom = viewHeight;

        if(last.right >= viewWidth) {
            last.right = viewWidth;
        }
    }

    public void setType(int type) {
        if(type == 0) {
            progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.LightSlateBlue_100_9874FF));
        } else {
            progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.Bittersweet_100_F86464));
        }
        // SRC_ATOP keeps the stop bitmap's shape but paints it in the current progress color;
        // there is no invalidate, so the change shows on the next draw.
        iconPaint.setColorFilter(new PorterDuffColorFilter(progressPaint.getColor(), PorterDuff.Mode.SRC_ATOP));
    }

    public void setRecordingEnabled(boolean recording) {
        isRecording = recording;
        invalidate();
    }

    public void setMaxDuration(long ms) {
        maxDuration = ms;
        if(pxPerMs == 0 && maxDuration > 0) {
            updateLayout();
        }
        invalidate();
    }

    public void startSegment(long startMs) {
        segmentStart = startMs;
        // Progress is reset so the new take has zero width until setProgress is called.
        progress = 0;

        RectF segment = new RectF(0, 0, 0, 0);
        segment.left = getLastRect().right;
        segments.add(segment);
    }

    public void setProgress(long ms) {
        // Values of 0 or below are ignored and leave the last segment unchanged.
        if(ms > 0) {
            progress = ms;
            updateLastSegment();
            invalidate();
        }
    }

    public long getTotalDuration() {
        if(segmentEnds.size() > 0) {
            // Converts the last finished end from pixels back to ms, e.g. 100 px / 0.0133 = 7500
            // ms. Only finished takes count, and it returns 0 before the first.
            return (long)(segmentEnds.get(segmentEnds.size() - 1) / pxPerMs);
        }
        return 0;
    }

    public void addSegmentEnd() {
        RectF last = getLastRect();
        segmentEnds.add(last.right);
        invalidate();
    }

    public void undoSegment() {
        if(segments.size() > 0) {
            segments.remove(segments.size() - 1);
        }
        if(segmentEnds.size() > 0) {
            segmentEnds.remove(segmentEnds.size() - 1);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(viewWidth > 0) {
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, circlePaint);
            if(iconRect != null && isRecording) {
                canvas.drawBitmap(stopBitmap, null, iconRect, iconPaint);
            }

            float offset = 1;
            for(RectF segment : segments) {
                float sweepAngle = segment.right * degreesPerPx;
                // 270 degrees is the top in the canvas's clockwise angles, so every arc starts at
                // the top and later arcs draw over earlier ones.
                canvas.drawArc(arcRect, 270, sweepAngle, false, progressPaint);
            }
            for(Float segmentEnd : segmentEnds) {
                float sweepAngle = segmentEnd * degreesPerPx;
                // A 1-degree white tick that ends exactly at the segment end.
                canvas.drawArc(arcRect, sweepAngle + 270 - offset, offset, false, markerPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        updateLayout();
    }
}
