/*
 * Keeps the video's aspect ratio on screen. The attached ExoPlayer reports the video size through
 * VideoListener; the view stores it and requests layout, and onMeasure then shrinks one side of
 * the space it is given to match. setSimpleExoPlayer registers the view as a listener, and
 * detaching unregisters it.
 */
package com.cyrono.gommeme.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

public class RatioSurfaceView  extends SurfaceView implements VideoListener {
    private SimpleExoPlayer player;
    private int videoWidth;
    private int videoHeight;

    public RatioSurfaceView(Context context) {
        super(context);
    }

    public RatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RatioSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSimpleExoPlayer(SimpleExoPlayer exoPlayer) {
        // The previous player gets release() and is dropped before exoPlayer is registered.
        // exoPlayer must not be null.
        if(player != null) {
            player.release();
            player = null;
        }
        player = exoPlayer;
        player.addVideoListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(player != null) {
            player.removeVideoListener(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until a size arrives both video dimensions are 0, so the view takes the sizes from the
        // measure specs and skips the ratio fit.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // The ratios are compared by cross-multiplying. Example: a 1920x1080 video in
            // 1080x1920 of space gives 3686400 > 1166400, so height becomes 1080*1080/1920 = 607
            // and width stays 1080.
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoWidth = width;
        videoHeight = height;
        // New dimensions only take effect through onMeasure, so a layout pass is requested.
        this.requestLayout();
    }

    @Override
    public void onRenderedFirstFrame() {
        VideoListener.super.onRenderedFirstFrame();
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        VideoListener.super.onSurfaceSizeChanged(width,height);
    }
}
