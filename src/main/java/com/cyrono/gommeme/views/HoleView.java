/*
 * Dims the whole view and outlines one target area with a dashed rounded border, and can draw
 * bitmaps over the target and over extra areas. showHole sets the target and the outline geometry;
 * onDraw paints nothing while holeRect is null, so showHole must run first. The view recycles the
 * bitmaps it was given when it is detached, so callers hand over ownership of them.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.Logger;
import com.cyrono.gommeme.util.DisplayUtils;

import java.util.ArrayList;

public class HoleView extends View{
    private Bitmap bitmap;
    private ArrayList<Bitmap> extraBitmaps;
    private Rect holeRect;
    private RectF holeRectF;
    private ArrayList<Rect> extraRects;
    private Paint holePaint;
    /**
     * These start at 14dp from initPaint. A circle call overwrites them with half the rect width,
     * and rectangle calls do not reset them.
     */
    private float cornerRadiusX;
    private float cornerRadiusY;

    public HoleView(Context context) {
        this(context, null);
    }

    public HoleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        holePaint = new Paint();
        holePaint.setColor(ContextCompat.getColor(getContext(), R.color.LightSlateBlue_100_9874FF));
        holePaint.setStyle(Paint.Style.STROKE);
        holePaint.setAntiAlias(true);
        holePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 3.0F));

        cornerRadiusX = cornerRadiusY = DisplayUtils.dpToPx(getContext(), 14.0F);
    }

    public void showHole(Rect rect, boolean isCircle, int margin) {
        holeRect = rect;
        if(isCircle) {
            // This is the integer half of the width, e.g. 100 for a 200 px wide rect.
            cornerRadiusX = cornerRadiusY = rect.width() / 2;
        }
        // This is the gap between the target and the outline, 6dp plus margin. It moves the
        // outline inward for circles and outward for rectangles.
        int space = DisplayUtils.dpToPx(getContext(), 6.0F);
        space += margin;
        if(isCircle) {
            holeRectF = new RectF(holeRect.left + space,
                    holeRect.top + space, holeRect.right - space,
                    holeRect.bottom - space);
            int lineWidth = DisplayUtils.dpToPx(getContext(), 7.0F);
            int gap = DisplayUtils.dpToPx(getContext(), 7.0F);
            // Circles use 7dp dashes with 7dp gaps; rectangles below use 7dp dashes with 4dp gaps.
            holePaint.setPathEffect(new DashPathEffect(new float[]{lineWidth, gap}, 0));
        } else {
            holeRectF = new RectF(holeRect.left - space,
                    holeRect.top - space, holeRect.right + space,
                    holeRect.bottom + space);
            int lineWidth = DisplayUtils.dpToPx(getContext(), 7.0F);
            int gap = DisplayUtils.dpToPx(getContext(), 4.0F);
            holePaint.setPathEffect(new DashPathEffect(new float[]{lineWidth, gap}, 0));
        }

        invalidate();
    }

    public void showHole(Rect rect, boolean isCircle) {
        showHole(rect, isCircle, 0);
    }
    public void setRect(Rect rect) {
        showHole(rect, false);
    }
    public void setBitmap(Bitmap bmp) {
        bitmap = bmp;
        Logger.logVerbose("HoleView","setBitmap:" + bmp);
        invalidate();
    }

    public void addExtraBitmap(Rect rect, Bitmap bmp) {
        if(extraRects == null) {
            extraRects = new ArrayList<>();
        }
        if(extraBitmaps == null) {
            extraBitmaps = new ArrayList<>();
        }
        extraRects.add(rect);
        // Rects and bitmaps are kept in parallel lists and drawn by matching index. There is no
        // invalidate here, so they appear on the next redraw.
        extraBitmaps.add(bmp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(holeRect != null) {
            // At alpha 229 of 255 the content behind shows only faintly. The target area is
            // outlined, not cleared.
            canvas.drawColor(Color.argb(229, 39, 39, 39));

            canvas.drawRoundRect(holeRectF, cornerRadiusX, cornerRadiusY, holePaint);
            if(bitmap != null) {
                // The bitmap is drawn unscaled with its top-left at the target's corner.
                canvas.drawBitmap(bitmap, holeRect.left, holeRect.top, null);
            }
            if(extraRects != null) {
                int count = extraRects.size();
                for(int i = 0; i < count; i++) {
                    canvas.drawBitmap(extraBitmaps.get(i), extraRects.get(i).left, extraRects.get(i).top, null);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Errors while recycling are printed and swallowed, so the detach still completes.
        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            if (extraBitmaps != null) {
                for (Bitmap extra : extraBitmaps) {
                    extra.recycle();
                }
                // Both lists are cleared together, so they stay the same length for later adds.
                extraBitmaps.clear();
                extraRects.clear();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
