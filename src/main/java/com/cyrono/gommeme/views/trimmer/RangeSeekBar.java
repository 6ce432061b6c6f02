package com.cyrono.gommeme.views.trimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

/**
 * Two thumbs choosing a range of the visible timeline, and a progress mark. Values are
 * milliseconds from absoluteMinValue to absoluteMaxValue, laid over the timeline between the two
 * edges (TrimmingView.EDGE_WIDTH from each side). The MIN thumb is drawn left of its value and
 * the MAX thumb right of it. setAbsoluteRange tells which media times the selection stands for;
 * the progress mark and the PROGRESS thumb work in media time.
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX, PROGRESS
    }

    public interface OnRangeSeekBarChangeListener {
        /**
         * For MIN and MAX, the selected values; for PROGRESS, the progress media time as both.
         * The action is ACTION_DOWN, ACTION_MOVE (only while notifying while dragging) or
         * ACTION_UP, which a cancelled gesture also sends.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private long absoluteMinValue;
    private long absoluteMaxValue;
    private long selectedMinValue;
    private long selectedMaxValue;
    private long absoluteStart;
    private long absoluteEnd;
    /**
     * Media time of playback. -1 hides the mark.
     */
    private long progressTime = -1;

    private Thumb pressedThumb;
    private float grabOffset;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;

    private int edgeWidth = TrimmingView.EDGE_WIDTH;
    private int thumbWidth;
    private int lineWidth;
    private Paint framePaint = new Paint();
    private Paint dimPaint = new Paint();
    private Paint progressPaint = new Paint();

    /**
     * The frame is white for video and purple for audio.
     */
    public RangeSeekBar(Context context, long absoluteMinValue, long absoluteMaxValue, boolean audioMode) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        reset();
        thumbWidth = DisplayUtils.dpToPx(context, 12);
        lineWidth = DisplayUtils.dpToPx(context, 2);
        framePaint.setColor(audioMode ? ContextCompat.getColor(context, R.color.LightSlateBlue_100_9874FF) : Color.WHITE);
        dimPaint.setColor(ContextCompat.getColor(context, R.color.Nero_50_272727));
        progressPaint.setColor(Color.WHITE);
    }

    /**
     * Drops the gesture and the progress mark, and selects the whole range.
     */
    public void reset() {
        pressedThumb = null;
        progressTime = -1;
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        invalidate();
    }

    public long getSelectedMinValue() {
        return selectedMinValue;
    }

    public void setSelectedMinValue(long value) {
        selectedMinValue = value;
        invalidate();
    }

    public long getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMaxValue(long value) {
        selectedMaxValue = value;
        invalidate();
    }

    /**
     * The media times of the selected minimum and maximum.
     */
    public void setAbsoluteRange(long start, long end) {
        absoluteStart = start;
        absoluteEnd = end;
        invalidate();
    }

    public void setProgressTime(long time) {
        progressTime = time;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float valueToScreen(long value) {
        return edgeWidth + (value - absoluteMinValue) * (getWidth() - 2f * edgeWidth) / (absoluteMaxValue - absoluteMinValue);
    }

    private long screenToValue(float x) {
        return absoluteMinValue + (long) ((x - edgeWidth) * (absoluteMaxValue - absoluteMinValue) / (getWidth() - 2f * edgeWidth));
    }

    /**
     * The progress mark's position, or -1 while playback is outside the selection.
     */
    private float progressX() {
        if (progressTime < absoluteStart || progressTime > absoluteEnd) {
            return -1;
        }
        return valueToScreen(selectedMinValue + progressTime - absoluteStart);
    }

    /**
     * Each thumb answers half a thumb width beyond its drawn handle.
     */
    private Thumb findThumb(float x) {
        float minX = valueToScreen(selectedMinValue);
        float maxX = valueToScreen(selectedMaxValue);
        float progX = progressX();
        float slop = thumbWidth / 2f;
        if (x >= minX - thumbWidth - slop && x <= minX + slop) {
            return Thumb.MIN;
        }
        if (x >= maxX - slop && x <= maxX + thumbWidth + slop) {
            return Thumb.MAX;
        }
        if (progX >= 0 && Math.abs(x - progX) <= thumbWidth) {
            return Thumb.PROGRESS;
        }
        return null;
    }

    private void drag(float x) {
        long value = screenToValue(x - grabOffset);
        if (pressedThumb == Thumb.MIN) {
            selectedMinValue = Math.max(absoluteMinValue, Math.min(value, selectedMaxValue));
        } else if (pressedThumb == Thumb.MAX) {
            selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value, selectedMinValue));
        } else {
            value = Math.max(selectedMinValue, Math.min(value, selectedMaxValue));
            progressTime = absoluteStart + value - selectedMinValue;
        }
    }

    private void notifyListener(int action) {
        if (listener == null) {
            return;
        }
        if (pressedThumb == Thumb.PROGRESS) {
            listener.onRangeSeekBarValuesChanged(this, progressTime, progressTime, action, false, pressedThumb);
        } else {
            listener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue, action, pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    /**
     * A touch that misses every thumb is not taken, so it reaches the frame row below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressedThumb = findThumb(event.getX());
            if (pressedThumb == null) {
                return false;
            }
            long value = pressedThumb == Thumb.MIN ? selectedMinValue : pressedThumb == Thumb.MAX ? selectedMaxValue : selectedMinValue + progressTime - absoluteStart;
            grabOffset = event.getX() - valueToScreen(value);
            getParent().requestDisallowInterceptTouchEvent(true);
            setPressed(true);
            notifyListener(MotionEvent.ACTION_DOWN);
        } else if (pressedThumb == null) {
            return false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            drag(event.getX());
            if (notifyWhileDragging) {
                notifyListener(MotionEvent.ACTION_MOVE);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                drag(event.getX());
            }
            notifyListener(MotionEvent.ACTION_UP);
            pressedThumb = null;
            setPressed(false);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float minX = valueToScreen(selectedMinValue);
        float maxX = valueToScreen(selectedMaxValue);
        int height = getHeight();

        // Timeline outside the selection.
        canvas.drawRect(edgeWidth, 0, minX, height, dimPaint);
        canvas.drawRect(maxX, 0, getWidth() - edgeWidth, height, dimPaint);

        // The handles, and the frame's top and bottom between them.
        canvas.drawRect(minX - thumbWidth, 0, minX, height, framePaint);
        canvas.drawRect(maxX, 0, maxX + thumbWidth, height, framePaint);
        canvas.drawRect(minX, 0, maxX, lineWidth, framePaint);
        canvas.drawRect(minX, height - lineWidth, maxX, height, framePaint);

        float progX = progressX();
        if (progX >= 0) {
            canvas.drawRect(progX - lineWidth / 2f, 0, progX + lineWidth / 2f, height, progressPaint);
        }
    }
}
