/*
 * Ties an Android Surface to an EGL window surface through EglSurfaceBase, and remembers whether
 * release should also release that Surface.
 */
package com.cyrono.gommeme.video.render;

import android.view.Surface;

public class OutputSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseSurfaceOnClose;



    public OutputSurface(EglCore eglCore, Surface surface, boolean releaseSurfaceOnClose) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurfaceOnClose = releaseSurfaceOnClose;
    }


    /**
     * Release EGL surface and Surface
     */
    public void release() {
        // The EGL surface goes first; nulling the field makes a second call skip the Surface.
        releaseEglSurface();
        if (surface != null) {
            if (releaseSurfaceOnClose) {
                surface.release();
            }
            surface = null;
        }
    }
}
