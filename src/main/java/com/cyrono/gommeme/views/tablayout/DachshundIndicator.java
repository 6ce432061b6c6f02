/*
 * Draws a tab underline as a rounded bar whose two ends are driven by separate animators. setRange
 * points both from the start tab's centre to the end tab's centre, one accelerating and one
 * decelerating, so the bar stretches toward the target and then shrinks back to a dot. Progress is
 * set by setCurrentPlayTime, and each animator update moves leftX and rightX and invalidates just
 * the bar's area of the tab layout before draw paints it. The bar's height is thickness, so it
 * stays empty until setThickness is called with a positive value.
 */
package com.cyrono.gommeme.views.tablayout;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class DachshundIndicator implements ValueAnimator.AnimatorUpdateListener, TabIndicator {

    private DachshundTabLayout tabLayout;
    private ValueAnimator leftAnimator;
    private ValueAnimator rightAnimator;

    private Rect rect;
    private RectF rectF;
    private AccelerateInterpolator accelerateInterpolator;
    private DecelerateInterpolator decelerateInterpolator;
    private Paint paint;

    private int leftX;
    private int rightX;

    private int thickness;

    public DachshundIndicator(DachshundTabLayout tabLayout) {
        this.tabLayout = tabLayout;

        leftAnimator = new ValueAnimator();
        // Both animators run 500 ms, so getDuration can report either one.
        leftAnimator.setDuration(500);
        leftAnimator.addUpdateListener(this);

        rightAnimator = new ValueAnimator();
        rightAnimator.setDuration(500);
        rightAnimator.addUpdateListener(this);

        accelerateInterpolator = new AccelerateInterpolator();
        decelerateInterpolator = new DecelerateInterpolator();

        rectF = new RectF();
        rect = new Rect();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Starts collapsed to a dot at the centre of the current tab.
        leftX = (int) tabLayout.getTabCenterX(tabLayout.getCurrentPosition());
        rightX = leftX;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        leftX = (int) leftAnimator.getAnimatedValue();
        rightX = (int) rightAnimator.getAnimatedValue();

        rect.top = tabLayout.getHeight() - thickness;
        rect.left = leftX - thickness / 2;
        rect.right = rightX + thickness / 2;
        rect.bottom = tabLayout.getHeight();

        tabLayout.invalidate(rect);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    @Override
    public void setRange(int startLeft, int endLeft, int startCenter,
                         int endCenter, int startRight, int endRight) {
        // Moving right, the left end accelerates and lags while the right end decelerates and
        // leads; from 100 to 300 at half time, the left end is at 150 and the right end at 250,
        // and the reverse direction swaps the roles.
        if (endCenter - startCenter >= 0) {
            leftAnimator.setInterpolator(accelerateInterpolator);
            rightAnimator.setInterpolator(decelerateInterpolator);
        } else {
            leftAnimator.setInterpolator(decelerateInterpolator);
            rightAnimator.setInterpolator(accelerateInterpolator);
        }
        // Only the centre values are used, so the bar ends collapsed at the target centre.
        leftAnimator.setIntValues(startCenter, endCenter);
        rightAnimator.setIntValues(startCenter, endCenter);
    }

    @Override
    public void setCurrentPlayTime(long currentPlayTime) {
        leftAnimator.setCurrentPlayTime(currentPlayTime);
        rightAnimator.setCurrentPlayTime(currentPlayTime);
    }

    @Override
    public void draw(Canvas canvas) {
        rectF.top = tabLayout.getHeight() - thickness;
        rectF.left = leftX - thickness / 2;
        rectF.right = rightX + thickness / 2;
        rectF.bottom = tabLayout.getHeight();
        // A corner radius equal to the bar's full height rounds its ends.
        canvas.drawRoundRect(rectF, thickness, thickness, paint);
    }

    @Override
    public long getDuration() {
        return leftAnimator.getDuration();
    }
}
