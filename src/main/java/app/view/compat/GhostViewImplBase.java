package app.view.compat;

import android.view.View;

/** A ghost of a view, kept for the view it stands for. */
class GhostViewImplBase implements GhostViewImpl {

    final View view;

    GhostViewImplBase(View view) {
        this.view = view;
    }
}
