package com.cyrono.gommeme.views.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrono.gommeme.util.DisplayUtils;

/**
 * A TabLayout whose selected-tab bar is a DachshundIndicator. The pager's scroll offset between
 * two tabs is the indicator's play time, so the bar stretches and follows the swipe.
 */
public class DachshundTabLayout extends TabLayout implements ViewPager.OnPageChangeListener {

    private LinearLayout tabStrip;
    private TabIndicator indicator;

    private int currentPosition;
    private float positionOffset;

    public DachshundTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tab views sit in the layout's only child.
        tabStrip = (LinearLayout) getChildAt(0);
        // The stock bar is hidden and this one is drawn instead.
        super.setSelectedTabIndicatorHeight(0);
        indicator = new DachshundIndicator(this);
        indicator.setThickness(DisplayUtils.dpToPx(context, 4));
    }

    @Override
    public void setSelectedTabIndicatorColor(int color) {
        indicator.setColor(color);
        invalidate();
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
    }

    /**
     * The page the indicator starts from: the selected one, or the left one during a swipe.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * The centre of the tab at the position, in the tab strip's coordinates (the strip starts at
     * this layout's left), or 0 while that tab does not exist.
     */
    public float getTabCenterX(int position) {
        View tab = tabStrip.getChildAt(position);
        return tab == null ? 0 : tab.getLeft() + tab.getWidth() / 2f;
    }

    private void moveIndicator() {
        int next = Math.min(currentPosition + 1, tabStrip.getChildCount() - 1);
        View from = tabStrip.getChildAt(currentPosition);
        View to = tabStrip.getChildAt(next);
        if (from == null || to == null) {
            return;
        }
        indicator.setRange(from.getLeft(), to.getLeft(),
                (int) getTabCenterX(currentPosition), (int) getTabCenterX(next),
                from.getRight(), to.getRight());
        indicator.setCurrentPlayTime((long) (positionOffset * indicator.getDuration()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tabs are added or resized: the indicator goes back under the current tab.
        moveIndicator();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        indicator.draw(canvas);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        this.positionOffset = positionOffset;
        moveIndicator();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
