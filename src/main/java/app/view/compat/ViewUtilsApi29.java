/*
 * Forwards each call to the View method of the same name, so no tag is kept. The save and clear
 * steps for transition alpha have nothing to do and are left empty.
 */
package app.view.compat;

import android.graphics.Matrix;
import android.view.View;

/** From API 29 View does all of it itself. */
class ViewUtilsApi29 implements ViewUtilsImpl {

    @Override
    public void clearNonTransitionAlpha(View view) {
    }

    @Override
    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    @Override
    public void saveNonTransitionAlpha(View view) {
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setTransitionVisibility(visibility);
    }

    /**
     * The platform's own mapping takes the place of the parent walk that ViewUtilsApi does by
     * hand.
     */
    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        view.transformMatrixToGlobal(matrix);
    }
}
