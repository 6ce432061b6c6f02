/*
 * Shows a row of image dots, one per page, and marks the current one by swapping each dot's image
 * resource. initIndicators creates and adds the dots, then selects the first; selectIndicator
 * moves the selection after that. Each dot keeps a selected flag in a keyed tag, and only the dot
 * carrying that flag is switched back on the next selection.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CircleAnimIndicator extends LinearLayout {
    private int unselectedResId;
    private int selectedResId;
    /**
     * The margin is applied when the dots are created, so a new value must be set before
     * initIndicators to affect them.
     */
    private int itemMargin = 10;
    private ImageView[] indicatorViews;
    private int animDuration = 250;
    private Context context;

    public CircleAnimIndicator(Context context) {
        super(context);
        this.context = context;
    }

    public CircleAnimIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setAnimDuration(int duration) {
        this.animDuration = duration;
    }

    public void setItemMargin(int margin) {
        this.itemMargin = margin;
    }

    public void initIndicators(int count, int unselectedResId, int selectedResId) {
        this.unselectedResId = unselectedResId;
        this.selectedResId = selectedResId;
        this.indicatorViews = new ImageView[count];

        for (int i = 0; i < count; i++) {
            indicatorViews[i] = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = itemMargin;
            layoutParams.bottomMargin = itemMargin;
            layoutParams.leftMargin = itemMargin;
            layoutParams.rightMargin = itemMargin;
            layoutParams.gravity = Gravity.CENTER;
            indicatorViews[i].setLayoutParams(layoutParams);
            indicatorViews[i].setImageResource(unselectedResId);
            // Every dot starts unflagged. selectIndicator casts this tag to boolean, so each dot
            // needs it set before the first selection.
            indicatorViews[i].setTag(indicatorViews[i].getId(), false);
            this.addView(indicatorViews[i]);
        }

        selectIndicator(0);
    }

    public void selectIndicator(int position) {
        // Only the target dot and the dot flagged as selected change. Moving from 0 to 2 gives dot
        // 2 the selected image and flag and resets dot 0, leaving the others untouched. A position
        // outside the range only clears the old selection.
        for (int i = 0; i < indicatorViews.length; i++) {
            if (i == position) {
                indicatorViews[i].setImageResource(this.selectedResId);
                markSelected(indicatorViews[i], 1f, 1.5f);
            } else if ((boolean)indicatorViews[i].getTag(indicatorViews[i].getId())) {
                indicatorViews[i].setImageResource(unselectedResId);
                markUnselected(indicatorViews[i], 1.5f, 1f);
            }
        }
    }

    public void markSelected(View v, float scaleFrom, float scaleTo) {
        v.setTag(v.getId(), true);
    }

    public void markUnselected(View v, float scaleFrom, float scaleTo) {
        v.setTag(v.getId(), false);
    }
}
