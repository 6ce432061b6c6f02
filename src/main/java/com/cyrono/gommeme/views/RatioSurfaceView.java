package com.cyrono.gommeme.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ad;
import com.google.android.exoplayer2.e.h;
import com.google.android.exoplayer2.e.i;

public class RatioSurfaceView  extends SurfaceView implements h {
    private ad player;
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

    public void setSimpleExoPlayer(ad exoPlayer) {
        // The previous player gets q() and is dropped before exoPlayer is registered. exoPlayer
        // must not be null.
        if(player != null) {
            player.q();
            player = null;
        }
        player = exoPlayer;
        player.a((h) this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(player != null) {
            player.b((h) this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fits the video ratio inside the measured box by shrinking one side. For example, a
        // 1920×1080 video in 1000×1000 gives 1920*1000 > 1080*1000, so height = 1080*1000/1920 =
        // 562. While no video size is known (0×0), the default size is used unchanged.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void a(int width, int height, int unApplyRotationDegrees, float rotate) {
        videoWidth = width;
        videoHeight = height;
        this.requestLayout();
    }

    @Override
    public void a() {
        i.a(this);
    }

    @Override
    public void a(int width, int height) {
        i.a(this,width,height);
    }
}
