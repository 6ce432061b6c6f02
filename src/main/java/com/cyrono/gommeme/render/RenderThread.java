package com.cyrono.gommeme.render;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The render thread of a recording screen. Its looper runs a ChromaKeyRenderer handler, which
 * owns EGL, the GL renderer, the camera, the source clip and the encoders. Mode 300 draws the
 * keyed source clip over the camera, 310 keys the source clip and 320 keys the camera. Nothing
 * here touches GL: that starts only when the handler hears of a surface.
 */
public class RenderThread extends Thread {

    final Context context;
    final SurfaceHolder holder;
    final Uri source;
    final int mode;
    int videoWidth, videoHeight, displayWidth, displayHeight, rotation;

    private final Object lock = new Object();
    private ChromaKeyRenderer handler;

    /**
     * source is the clip that modes 300 and 310 play; mode 320 takes none.
     */
    public RenderThread(Context context, SurfaceHolder holder, Uri source, int mode) {
        this.context = context.getApplicationContext();
        this.holder = holder;
        this.source = source;
        this.mode = mode;
    }

    /**
     * Must come before start(). The video size and rotation are the source clip's, the display
     * size is the screen's real size.
     */
    public void setDimensions(int videoWidth, int videoHeight, int displayWidth, int displayHeight, int rotation) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.rotation = rotation;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (lock) {
            handler = new ChromaKeyRenderer(this);
            lock.notifyAll();
        }
        Looper.loop();
    }

    /**
     * Returns once the handler exists, which is as soon as the looper is prepared.
     */
    public void waitUntilReady() {
        synchronized (lock) {
            while (handler == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // keep waiting
                }
            }
        }
    }

    public ChromaKeyRenderer getHandler() {
        synchronized (lock) {
            return handler;
        }
    }

    /**
     * The clip's rotation in degrees (mode 300).
     */
    public void setRotation(final float angle) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.setRotation(angle);
            }
        });
    }

    /**
     * 0 is invisible, 1 opaque (mode 300).
     */
    public void setTransparency(final float transparency) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.setTransparency(transparency);
            }
        });
    }

    /**
     * The eraser slider: the larger, the more green is keyed out (mode 300).
     */
    public void setEraserSize(final int size) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.setThreshold(size);
            }
        });
    }

    /**
     * The clip's scale, 0.5 at first (mode 300).
     */
    public void setZoom(final float scale) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.scale = scale;
            }
        });
    }

    /**
     * Moves the clip with a drag of dx, dy pixels (scroll distances, so the clip follows the
     * finger). The offset is in the clip's own units, before its scale, and one display height
     * spans 2 of them at scale 1 (mode 300).
     */
    public void pan(final float dx, final float dy) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.offsetX += dx * 2f / (displayHeight * gl.scale);
                gl.offsetY += dy * 2f / (displayHeight * gl.scale);
            }
        });
    }

    /**
     * A tap on the surface: starts or stops a preview play of the source clip (modes 300, 310).
     */
    public void togglePreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.togglePreview();
            }
        });
    }

    /**
     * Draws the current frame again.
     */
    public void refreshFrame() {
        handler.apply(ChromaKeyRenderer.NO_CHANGE);
    }

    /**
     * Selects the colour for keying, or deselects it when selected. Returns false when three are
     * selected already, or before the GL renderer exists. Waits for the render thread.
     */
    public boolean setChromaKeyColor(final int color) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return handler.gl != null && handler.gl.toggleSelectColor(color);
            }
        });
        if (!handler.post(task)) {
            return false;
        }
        handler.apply(ChromaKeyRenderer.NO_CHANGE);
        try {
            return task.get();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The eraser range of one selected colour (modes 310, 320).
     */
    public void setColorThreshold(final int color, final int range) {
        handler.apply(new ChromaKeyRenderer.Change() {
            @Override
            public void apply(com.cyrono.gommeme.video.render.ChromaKeyRenderer gl) {
                gl.setColorThreshold(color, range);
            }
        });
    }
}
