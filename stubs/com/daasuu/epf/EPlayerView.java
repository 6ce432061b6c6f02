// Stand-in for the unserved GL video-filter library: a plain TextureView showing the player's video, its filter a colour matrix on the view's layer.
package com.daasuu.epf;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.TextureView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The library's EPlayerView is a GLSurfaceView that draws through GL shader filters. This stub is
 * a TextureView instead.
 */
public class EPlayerView extends TextureView {

    public EPlayerView(Context context) {
        super(context);
    }

    public EPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Attaches the player, which then renders its video into this view. */
    public void setSimpleExoPlayer(SimpleExoPlayer player) {
        player.setVideoTextureView(this);
    }

    /** Keeps the filter as the layer's colour filter; null shows the video as it is. */
    public void setGPUFilter(ColorMatrix filter) {
        Paint paint = null;
        if (filter != null) {
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(filter));
        }
        setLayerPaint(paint);
    }
}
