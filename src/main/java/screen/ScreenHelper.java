package screen;

import android.os.PowerManager;

/** The wake lock that keeps the screen on while it is shared; null when none is held. */
public final class ScreenHelper {

    public static PowerManager.WakeLock wakeLock;

    private ScreenHelper() {
    }
}
