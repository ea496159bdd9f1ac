package capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import androidx.core.util.Pair;

import app.screen.SurfaceSource;
import logging.Logger;
import remotestub.RemoteControlConnection;

/** Screen capture through the device's remote stub, for both stream engines. */
public final class RemoteCaptureHelper {

    private RemoteCaptureHelper() {
    }

    /** The screen at the given size, or null when the stub isn't connected or can't capture. */
    public static Bitmap capture(Context context, int width, int height) {
        RemoteControlConnection connection = RemoteControlConnection.getInstance(context);
        connection.connect();
        Pair<Boolean, Bitmap> captured = connection.captureScreen(width, height);
        return captured.first != null && captured.first ? captured.second : null;
    }

    /**
     * Feeds the video engine: whenever its surface is ready, the stub's screen is drawn into it at
     * the surface's size.
     */
    public static void setConfig(Context context, SurfaceSource source) {
        source.setCallback(new SurfaceSource.SurfaceListener() {
            @Override
            public void onReady() {
                Surface surface = source.getSurface();
                if (surface == null) {
                    return;
                }
                Canvas canvas = surface.lockCanvas(null);
                try {
                    Bitmap screen = capture(context, canvas.getWidth(), canvas.getHeight());
                    if (screen != null) {
                        canvas.drawBitmap(screen, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                    }
                } finally {
                    surface.unlockCanvasAndPost(canvas);
                }
            }

            @Override
            public void onError() {
                Logger.debug("Video surface stopped");
            }
        });
    }
}
