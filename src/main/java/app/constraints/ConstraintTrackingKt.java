/*
 * Holds a log tag built with the WorkManager Logger prefix helper, and two helpers that complete a
 * worker's result future: one with a failure result, the other with a retry result.
 */
package app.constraints;

import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.impl.utils.futures.SettableFuture;

public final class ConstraintTrackingKt {
    private static final String TAG;

    static {
        String tag = Logger.tagWithPrefix("ConstraintTrkngWrkr");
        TAG = tag;
    }

    public static final String getTAG() {
        return TAG;
    }

    public static final boolean isBatteryNotLow(SettableFuture future) {
        return checkBatteryNotLow(future);
    }

    public static final boolean isStorageNotLow(SettableFuture future) {
        return checkStorageNotLow(future);
    }

    /**
     * Returns what set returns, which is false when the future was already completed or cancelled.
     */
    private static final boolean checkBatteryNotLow(SettableFuture<ListenableWorker.Result> future) {
        return future.set(ListenableWorker.Result.failure());
    }

    private static final boolean checkStorageNotLow(SettableFuture<ListenableWorker.Result> future) {
        return future.set(ListenableWorker.Result.retry());
    }
}
