/*
 * Contract for a tab underline: given colour and thickness, pointed along a range of tab
 * positions, then drawn at a play time up to getDuration.
 */
package com.cyrono.gommeme.views.tablayout;

import android.graphics.Canvas;

public interface TabIndicator {

    void setColor(int color);

    void setThickness(int thickness);

    void draw(Canvas canvas);

    void setRange(int startLeft, int endLeft, int startCenter, int endCenter, int startRight, int endRight);

    void setCurrentPlayTime(long time);

    long getDuration();

}
