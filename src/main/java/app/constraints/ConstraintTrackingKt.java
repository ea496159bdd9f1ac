package app.constraints;

import app.work.WorkTags;

/**
 * Holds the tag and the two future checks as static helpers. The tag is built once, when the class
 * loads.
 */
public final class ConstraintTrackingKt {
    private static final String TAG;

    static {
        String tag = WorkTags.tagWithPrefix("ConstraintTrkngWrkr");
        TAG = tag;
    }

    public static final String getTAG() {
        return TAG;
    }

    /**
     * Public wrappers only forward to the private checks and return whatever p reports for the
     * given value.
     */
    public static final boolean isBatteryNotLow(androidx.work.impl.utils.futures.c_2 future) {
        return checkBatteryNotLow(future);
    }

    public static final boolean isStorageNotLow(androidx.work.impl.utils.futures.c_2 future) {
        return checkStorageNotLow(future);
    }

    private static final boolean checkBatteryNotLow(androidx.work.impl.utils.futures.c_2<androidx.work.c_2.a_2> future) {
        return future.p(androidx.work.c_2.a_2.a());
    }

    private static final boolean checkStorageNotLow(androidx.work.impl.utils.futures.c_2<androidx.work.c_2.a_2> future) {
        return future.p(androidx.work.c_2.a_2.b());
    }
}
