/*
 * Bound service that keeps drawing layers by integer id, each a View holding a bitmap the size of
 * the display. Callers get a layer through the binder and draw into its canvas from any thread.
 * Each completed drawing call schedules a redraw that copies the bitmap to the screen. Adding and
 * removing the overlay windows is posted to the main thread, the id map is guarded by locking on
 * it, and unbinding removes every layer.
 */
package com.lannotia.remotecontrol.overlay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows the technician's drawings over the screen: each layer is a transparent window the size of
 * the display, drawn into through the binder while the controller holds it.
 */
public class OverlayService extends Service {

    /**
     * Shared by every OverlayBinder because the map lives in the service; all access locks on it.
     */
    private final SparseArray<Layer> layers = new SparseArray<>();
    /**
     * Window manager calls are posted here so they run on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One drawing surface; its draw calls paint into a bitmap that the window shows. */
    public class Layer extends View {

        /**
         * Sized to the display when the layer was made; drawing outside it is clipped.
         */
        private final Bitmap bitmap;
        private final Canvas canvas;
        /**
         * The stroke in progress between startPath and finishPath, or null when there is none.
         */
        private Path path;

        Layer(Context context, int width, int height) {
            super(context);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas target) {
            target.drawBitmap(bitmap, 0, 0, null);
        }

        private void changed() {
            // postInvalidate works off the main thread, so drawing calls may come from any thread.
            postInvalidate();
        }

        public void drawBitmap(Bitmap image, float x, float y, Paint paint) {
            if (image != null) {
                // A null image is ignored and triggers no redraw.
                canvas.drawBitmap(image, x, y, paint);
                changed();
            }
        }

        public void startPath(float x, float y) {
            path = new Path();
            // Starting a new path discards any unfinished stroke.
            path.moveTo(x, y);
        }

        public void extendPath(float x, float y) {
            if (path != null) {
                // Points sent before startPath are dropped. Extending does not redraw, so the
                // stroke appears only on finishPath.
                path.lineTo(x, y);
            }
        }

        public void finishPath(float x, float y, Paint paint) {
            if (path != null) {
                path.lineTo(x, y);
                canvas.drawPath(path, paint);
                path = null;
                changed();
            }
        }

        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            canvas.drawRect(left, top, right, bottom, paint);
            changed();
        }

        /** A rectangle with corners rounded by the given radii. */
        public void drawBox(RectF box, float cornerX, float cornerY, Paint paint) {
            canvas.drawRoundRect(box, cornerX, cornerY, paint);
            changed();
        }

        public void drawCircle(float x, float y, int radius, Paint paint) {
            canvas.drawCircle(x, y, radius, paint);
            changed();
        }

        /** The oval inside the box. */
        public void drawArea(RectF box, Paint paint) {
            canvas.drawOval(box, paint);
            changed();
        }

        public void drawOutline(RectF box, Paint paint) {
            // Drawn with a copy of the paint, so the caller's paint keeps its style.
            Paint outline = new Paint(paint);
            outline.setStyle(Paint.Style.STROKE);
            canvas.drawRect(box, outline);
            changed();
        }

        public void drawFilled(RectF box, Paint paint) {
            Paint filled = new Paint(paint);
            filled.setStyle(Paint.Style.FILL);
            canvas.drawRect(box, filled);
            changed();
        }
    }

    public class OverlayBinder extends Binder {

        /** The layer with that id, made and shown on first use. */
        public Layer getLayer(int id) {
            synchronized (layers) {
                Layer layer = layers.get(id);
                if (layer == null) {
                    // Sized from the display metrics at the moment of first use.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    layer = new Layer(OverlayService.this, metrics.widthPixels, metrics.heightPixels);
                    layers.put(id, layer);
                    final Layer shown = layer;
                    // The layer is returned at once, so it can be drawn into before its window is
                    // shown.
                    main.post(() -> show(shown));
                }
                return layer;
            }
        }

        public void remove(int id) {
            synchronized (layers) {
                Layer layer = layers.get(id);
                if (layer != null) {
                    layers.remove(id);
                    // The window is removed later on the main thread, but the id is free again at
                    // once.
                    main.post(() -> hide(layer));
                }
            }
        }

        public void removeAll() {
            synchronized (layers) {
                for (int i = 0; i < layers.size(); i++) {
                    Layer layer = layers.valueAt(i);
                    main.post(() -> hide(layer));
                }
                // Cleared under the lock after every hide is queued, so a later getLayer makes a
                // fresh layer.
                layers.clear();
            }
        }
    }

    private void show(Layer layer) {
        // Not focusable and not touchable, so touches and keys reach the apps beneath the overlay.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        try {
            getSystemService(WindowManager.class).addView(layer, params);
        } catch (RuntimeException e) {
            // Without the overlay permission the drawing is kept but not shown.
        }
    }

    private void hide(Layer layer) {
        // Skips layers whose window was never added, such as when show failed.
        if (layer.isAttachedToWindow()) {
            getSystemService(WindowManager.class).removeView(layer);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new OverlayBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A fresh binder works on the service's own layers map, so every layer is removed.
        new OverlayBinder().removeAll();
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }
}
