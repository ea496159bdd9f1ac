package app.screen;

import android.view.Surface;

/** A surface that screen content is rendered into, and that says when it is ready. */
public interface SurfaceSource {

    interface SurfaceListener {
        void onReady();

        void onError();
    }

    void setCallback(SurfaceListener listener);

    Surface getSurface();
}
