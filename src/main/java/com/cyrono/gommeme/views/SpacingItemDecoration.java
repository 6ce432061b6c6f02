/*
 * Gives each RecyclerView item a fixed inset on one side, chosen by adapter position: even
 * positions get it on the right, odd ones on the left.
 */
package com.cyrono.gommeme.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position reports -1, and -1 % 2 is -1 in Java, so such a view
        // takes the left inset.
        int position = parent.getChildAdapterPosition(view);
        if (position % 2 == 0) {
            outRect.right = spacing;
        } else {
            outRect.left = spacing;
        }
    }
}
