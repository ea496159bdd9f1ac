/*
 * Holds one EGL window surface made from an Android Surface through EglCore, and forwards
 * make-current, swap and presentation-time calls to the core with that surface.
 */
package b3;

import android.opengl.EGLSurface;
import android.view.Surface;

/** An EGL window surface over an Android Surface, such as an encoder's input. */
public class WindowSurface {

    private final EglCore core;
    private final Surface surface;
    /**
     * Decides whether release also releases the Android Surface, that is, whether this object owns
     * it.
     */
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    public WindowSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = core.createWindowSurface(surface);
    }

    public void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    public void swapBuffers() {
        core.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nanos) {
        core.setPresentationTime(eglSurface, nanos);
    }

    public void release() {
        // The EGL surface is released first; the Android Surface follows only when this object
        // owns it.
        core.releaseSurface(eglSurface);
        if (releaseSurface) {
            surface.release();
        }
    }
}
