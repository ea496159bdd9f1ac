/*
 * Emulates transition alpha and matrix mapping by hand. The alpha a view had before a transition
 * is parked in a view tag, and the transition-alpha getter and setter scale against it. Save and
 * clear bracket that use. Both matrix methods recurse to the root first, so each parent's offset
 * is applied in order before the child's.
 */
package app.view.compat;

import android.graphics.Matrix;
import android.view.View;

import com.att.rs.R;

/**
 * Before API 29: transition alpha is kept beside the view's own alpha, and the matrix mapping
 * walks the parents.
 */
class ViewUtilsApi implements ViewUtilsImpl {

    @Override
    public void clearNonTransitionAlpha(View view) {
        // The saved alpha is dropped only once the view is gone; a visible or invisible view keeps
        // it.
        if (view.getVisibility() == View.GONE) {
            view.setTag(R.id.transition_alpha, null);
        }
    }

    @Override
    public float getTransitionAlpha(View view) {
        Object saved = view.getTag(R.id.transition_alpha);
        // Example: a saved 0.8 and a current alpha of 0.4 give a transition alpha of 0.5. With
        // nothing saved, the view's alpha is returned as is.
        return saved instanceof Float ? view.getAlpha() / (Float) saved : view.getAlpha();
    }

    @Override
    public void saveNonTransitionAlpha(View view) {
        // Only the first save counts, so a repeat call in mid-transition can't overwrite the base
        // alpha with a faded one.
        if (view.getTag(R.id.transition_alpha) == null) {
            view.setTag(R.id.transition_alpha, view.getAlpha());
        }
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    @Override
    public void setTransitionAlpha(View view, float alpha) {
        Object saved = view.getTag(R.id.transition_alpha);
        // Example: a saved 0.8 and an alpha of 0.5 set the view to 0.4, the inverse of
        // getTransitionAlpha.
        view.setAlpha(saved instanceof Float ? (Float) saved * alpha : alpha);
    }

    @Override
    public void setTransitionVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix) {
        // Works from the root down. The parent chain goes in first, then the parent's scroll is
        // added back, then this view's position is subtracted, then the inverse of its own
        // transform is applied.
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            transformMatrixToLocal(parent, matrix);
            matrix.postTranslate(parent.getScrollX(), parent.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        if (!view.getMatrix().isIdentity()) {
            Matrix inverse = new Matrix();
            // A transform that can't be inverted is skipped, and the mapping goes on without it.
            if (view.getMatrix().invert(inverse)) {
                matrix.postConcat(inverse);
            }
        }
    }

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix) {
        if (view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            transformMatrixToGlobal(parent, matrix);
            matrix.preTranslate(-parent.getScrollX(), -parent.getScrollY());
        }
        // Pre-multiplying builds the reverse chain. A point gets this view's own transform first,
        // then its position, then the parent's scroll removed, then the parent's own mapping.
        matrix.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity()) {
            matrix.preConcat(view.getMatrix());
        }
    }
}
