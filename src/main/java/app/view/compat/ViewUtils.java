/*
 * Routes View calls through one implementation chosen once at class load by API level, so callers
 * need no version checks. Ghost views and overlays use the base implementations whatever the
 * level. The two Property objects let animators drive transition alpha and clip bounds by name,
 * through the same routing and through ViewCompat.
 */
package app.view.compat;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * This utility class performs access of View methods
 */
class ViewUtils {

    private static final ViewUtilsImpl IMPL;

    static {
        // Devices at Q (API 29) or later get ViewUtilsApi29 and older ones get ViewUtilsApi; being
        // a static final field, IMPL never changes afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IMPL = new ViewUtilsApi29();
        } else {
            IMPL = new ViewUtilsApi();
        }
    }

    static void clearNonTransitionAlpha(View view) {
        IMPL.clearNonTransitionAlpha(view);
    }

    static GhostViewImpl createGhostView(View view) {
        return new GhostViewImplBase(view);
    }

    static float getTransitionAlpha(View view) {
        return IMPL.getTransitionAlpha(view);
    }

    static ViewOverlayImpl createOverlay(View view) {
        return new ViewOverlayImplBase(view);
    }

    static void saveNonTransitionAlpha(View view) {
        IMPL.saveNonTransitionAlpha(view);
    }

    static void setLeftTopRightBottom(View v, int left, int top, int right, int bottom) {
        IMPL.setLeftTopRightBottom(v, left, top, right, bottom);
    }

    static void setTransitionAlpha(View view, float alpha) {
        IMPL.setTransitionAlpha(view, alpha);
    }

    static void setTransitionVisibility(View view, int visibility) {
        IMPL.setTransitionVisibility(view, visibility);
    }

    static void transformMatrixToLocal(View view, Matrix matrix) {
        IMPL.transformMatrixToLocal(view, matrix);
    }

    static void transformMatrixToGlobal(View view, Matrix matrix) {
        IMPL.transformMatrixToGlobal(view, matrix);
    }

    /**
     * Reads and writes go through getTransitionAlpha and setTransitionAlpha, so an animator using
     * this property follows the API-level choice made in the static block.
     */
    static final Property<View, Float> TRANSLATION_ALPHA =
            new Property<View, Float>(Float.class, "translationAlpha") {
                @Override
                public Float get(View object) {
                    return getTransitionAlpha(object);
                }

                @Override
                public void set(View object, Float value) {
                    setTransitionAlpha(object, value);
                }
            };

    /**
     * Delegates both directions to ViewCompat, passing the Rect from the animator unchanged.
     */
    static final Property<View, Rect> CLIP_BOUNDS =
            new Property<View, Rect>(Rect.class, "clipBounds") {
                @Override
                public Rect get(View object) {
                    return ViewCompat.getClipBounds(object);
                }

                @Override
                public void set(View object, Rect value) {
                    ViewCompat.setClipBounds(object, value);
                }
            };

}
