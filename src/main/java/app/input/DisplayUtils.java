/*
 * Reports the width and height of a given display, swapping the axes of the raw size when the
 * display is rotated a quarter turn. It also reports the density in dpi of the default display.
 */
package app.input;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.support.ScreenUtils;

public class DisplayUtils {
    public static int getWidthFor(Context context, int displayId) {
        Point displaySize = ScreenUtils.getDisplaySize(context, displayId);
        int rotation = ScreenUtils.getDisplayRotation(context, displayId);
        // At 90 or 270 degrees the two axes trade places: a raw size of 1080 by 1920 at
        // ROTATION_90 gives a width of 1920 here and a height of 1080 in getHeightFor.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            return displaySize.y;

        return displaySize.x;
    }

    public static int getHeightFor(Context context, int displayId) {
        Point displaySize = ScreenUtils.getDisplaySize(context, displayId);
        int rotation = ScreenUtils.getDisplayRotation(context, displayId);
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            return displaySize.x;

        return displaySize.y;
    }

    public static int getDensityDpi(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads the default display only; unlike the two methods above, it takes no display id.
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.densityDpi;
    }
}
