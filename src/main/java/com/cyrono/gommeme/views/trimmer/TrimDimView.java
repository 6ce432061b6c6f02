/*
 * Draws a translucent fill over the parts of the thumbnail strip that lie inside the two 53 dp
 * side margins, so only the middle window shows undimmed; TrimmingView passes in the strip's
 * visible left and right edges through setRange on every scroll.
 */
package com.cyrono.gommeme.views.trimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.cyrono.gommeme.R;
import com.cyrono.gommeme.util.DisplayUtils;

/**
 * 미디어 타임라인에서 편집제외 영역을 dim 처리해주는 뷰.
 */

public class TrimDimView extends View {

    private Paint dimPaint = new Paint();

    /**
     * Left edge of the first visible thumbnail; starting at edgeWidth leaves the left dim empty
     * until setRange is called.
     */
    private int leftEdge;
    /**
     * Right edge of the last visible thumbnail; its initial 0 skips the right dim while the view
     * is wider than edgeWidth.
     */
    private int rightEdge;

    private int edgeWidth = 0;

    public TrimDimView(Context context) {
        this(context, null);
    }

    public TrimDimView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimDimView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TrimDimView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        dimPaint.setColor(ContextCompat.getColor(getContext(), R.color.Nero_50_272727));
        dimPaint.setStyle(Paint.Style.FILL);

        // Same 53 dp as TrimmingView.EDGE_WIDTH, so the dimmed margins line up with the strip's
        // insets.
        edgeWidth = DisplayUtils.dpToPx(context,53);

        leftEdge = edgeWidth;
    }

    public void setRange(int edgeLeft, int edgeRight) {
        leftEdge = edgeLeft;
        rightEdge = edgeRight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A strip scrolled past the left side is clamped, e.g. -40 becomes 0, so the left fill
        // spans 0 to edgeWidth.
        if(leftEdge < 0){
            leftEdge = 0;
        }

        if (leftEdge < edgeWidth) {
            canvas.drawRect(leftEdge, 0, edgeWidth, getHeight(), dimPaint);
        }

        // Dims from the start of the right margin to the strip's end, but only when the strip
        // reaches into that margin.
        if (rightEdge > getWidth() - edgeWidth) {
            canvas.drawRect(getWidth() - edgeWidth, 0, rightEdge, getHeight(), dimPaint);
        }
    }
}
