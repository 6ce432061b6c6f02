package com.cyrono.gommeme.views.trimmer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the edge width before the first item and after the last, so the row can scroll its ends
 * into the timeline between the two edges.
 */
public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int edgeWidth;
    private int itemCount;

    public ItemSpacingDecoration(int edgeWidth, int itemCount) {
        this.edgeWidth = edgeWidth;
        this.itemCount = itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = edgeWidth;
        }
        if (position == itemCount - 1) {
            outRect.right = edgeWidth;
        }
    }
}
