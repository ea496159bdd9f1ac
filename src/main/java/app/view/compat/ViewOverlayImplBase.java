/*
 * Wraps the given view's own overlay, fetched once when the wrapper is built.
 */
package app.view.compat;

import android.view.View;
import android.view.ViewOverlay;

/** The view's own overlay. */
class ViewOverlayImplBase implements ViewOverlayImpl {

    final ViewOverlay overlay;

    ViewOverlayImplBase(View view) {
        this.overlay = view.getOverlay();
    }
}
