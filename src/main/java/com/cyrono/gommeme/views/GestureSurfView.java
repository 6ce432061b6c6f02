/*
 * Turns touch input into render commands for the render thread set through setRenderThread: a
 * pinch changes zoom, a one-finger drag pans, and a single tap toggles the preview. onTouchEvent
 * passes each event to the scale detector and then to the gesture detector. Their listeners read
 * the multi-touch flag that onTouchEvent keeps up to date.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.cyrono.gommeme.render.RenderThread;
import com.cyrono.gommeme.util.Logger;

public class GestureSurfView  extends SurfaceView {
    private RenderThread renderThread;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * The flag is updated after both detectors have handled an event, so listener callbacks see
     * the pointer count of the previous event.
     */
    private boolean mIsMultiTouched;

    public GestureSurfView(Context context) {
        super(context);
        initDetectors(context);
    }

    public GestureSurfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    public void setRenderThread(RenderThread renderThread) {
        this.renderThread = renderThread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = this.scaleDetector.onTouchEvent(event);
        // The gesture detector call sits left of the OR, so it runs even when the scale detector
        // has already returned true.
        retVal = this.gestureDetector.onTouchEvent(event) || retVal;
        if(event.getPointerCount() > 1) {
            mIsMultiTouched = true;
        } else {
            mIsMultiTouched = false;
        }
        Logger.logInfo("GestureSurfView", "mIsMultiTouched:" + mIsMultiTouched + " getPointerCount:" + event.getPointerCount());
        return retVal || super.onTouchEvent(event);
    }

    private void initDetectors(Context context) {
        // 제스쳐 인식을 위한 ScaleGestureDetector, GestureDetector
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        // The zoom lives in the listener, so it starts at 0.5 and carries over from one pinch to
        // the next.
        private float zoom = 0.5f;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(mIsMultiTouched) {
                float scaleFactor = detector.getScaleFactor();
                zoom *= scaleFactor;
                // The zoom is clamped to 0.1 through 3.0; for example, 2.5 times a factor of 1.4
                // gives 3.5, which is stored as 3.0.
                zoom = Math.max(0.1f, Math.min(zoom, 3.0f));

                // setRenderThread must have been called first; of the callbacks, only
                // onSingleTapUp checks for null.
                renderThread.setZoom(zoom);
            }
            Logger.logInfo("GestureSurfView","onScale mLastSpan:" + zoom);
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public boolean onSingleTapUp(MotionEvent e) {
            if(renderThread != null) {
                renderThread.togglePreview();
            }
            return false;
        }
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Panning is skipped while two or more pointers are down, so a pinch does not also
            // pan. dx and dy are the distances GestureDetector reports for this scroll step.
            if(!mIsMultiTouched) {
                renderThread.pan(dx, dy);
                Logger.logInfo("GestureSurfView", "onScroll dx:" + dx + " dy:" + dy);
            }
            return false;
        }
        // 사용하지 않는 메서드들
        public boolean onDown(MotionEvent e)
        {return false;}
        public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy)
        {return false;}
        public void onLongPress(MotionEvent e) {}
        public void onShowPress(MotionEvent e) {}
    };
}
