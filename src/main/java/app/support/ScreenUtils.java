package app.support;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import logging.Logger;

/**
 * Display size and rotation helpers, with per-display lookups keyed by display id.
 */
public class ScreenUtils {

    /**
     * Returns the real size of the default display. Without frame buffer read
     * permission, the navigation bar height is added on some Samsung models
     * up to API 25.
     *
     * @param context
     *            Context
     * @return Point
     */
    public static Point getScreenSize(Context context) {
        Point rtnSize = getRealSize(context, Display.DEFAULT_DISPLAY);
        if (!AppUtils.hasReadFrameBufferPermission(context)) {
            Logger.log("getDeviceScreenSize", Build.MODEL);
            //Handle Samsung devices software navigation bar consideration
            if (Build.MODEL.contains("SM-G950") || Build.MODEL.contains("SM-G955") || Build.MODEL.contains("SM-N950")) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // The adjustment applies only up to API 25.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
                    rtnSize.y += (int) (metrics.density * 48);
            }
        }
        return rtnSize;
    }

    public static Point getDisplaySize(Context context, int displayId) {
        // Only the default display gets the navigation bar adjustment.
        if (displayId == Display.DEFAULT_DISPLAY) return getScreenSize(context);
        return getRealSize(context, displayId);
    }

    /**
     * Returns the real size of the given display.
     *
     * @param context
     *            Context
     * @param displayId
     *            int display id
     * @return Point point
     */

    private static Point getRealSize(Context context, int displayId) {
        Point point = new Point();
        // From API 30 a context for the given display is created, so the metrics come from that
        // display. Below API 30 the default display is always measured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context displayContext = context.createDisplayContext(AppUtils.getInstance(context).getDisplay(displayId));

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getRealMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealSize(point);
        }
        return point;
    }

    /**
     * Get current device rotation using context window service.
     *
     * @param context
     *            Context
     */
    public static int getRotation(Context context) {
        // Returns 0, the natural orientation, when the lookup fails.
        int rotation = 0;
        WindowManager windowManager;
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            rotation = windowManager.getDefaultDisplay().getRotation();

        } catch (Exception e) {
            Logger.logError("getRotation", e.getMessage());
        }
        return rotation;
    }

    public static int getDisplayRotation(Context context, int displayId) {
        int rotation = 0;
        WindowManager windowManager;
        try {
            Context displayContext = context.createDisplayContext(AppUtils.getInstance(context).getDisplay(displayId));
            windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
            rotation = windowManager.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            Logger.logError("getRotation", e.getMessage());
        }
        return rotation;
    }

    /**
     * Scales both dimensions by the given percentage.
     *
     * @param size Size
     * @param scale int percentage
     * @return Size
     */
    public static Size scale(Size size, int scale) {
        // Integer division truncates. Width 1080 at 33 gives 35640 / 100 = 356.
        return new Size((size.getWidth() * scale) / 100, (size.getHeight() * scale) / 100);
    }
}
