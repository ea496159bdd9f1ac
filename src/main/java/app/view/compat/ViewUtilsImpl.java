/*
 * Declares the view operations that ViewUtilsApi carries out by hand and ViewUtilsApi29 hands on
 * to View, so callers can use one interface whatever the platform level.
 */
package app.view.compat;

import android.graphics.Matrix;
import android.view.View;

/** The view calls ViewUtils makes, done one way per platform level. */
interface ViewUtilsImpl {

    void clearNonTransitionAlpha(View view);

    float getTransitionAlpha(View view);

    /**
     * Saving before setTransitionAlpha lets ViewUtilsApi scale from the view's base alpha; on API
     * 29 this call does nothing.
     */
    void saveNonTransitionAlpha(View view);

    void setLeftTopRightBottom(View view, int left, int top, int right, int bottom);

    void setTransitionAlpha(View view, float alpha);

    void setTransitionVisibility(View view, int visibility);

    void transformMatrixToLocal(View view, Matrix matrix);

    void transformMatrixToGlobal(View view, Matrix matrix);
}
