package com.lannotia.core.remotecontrol.knox;

import android.content.Context;

/**
 * STAND-IN for the vendor's Knox remote-control SDK, which can't be had here. It reports what a
 * device without that SDK reports: no Knox input injection.
 */
public class KnoxRemoteControl {

    private static final KnoxRemoteControl DEFAULT = new KnoxRemoteControl();

    public static KnoxRemoteControl getDefault(Context context) {
        return DEFAULT;
    }

    public boolean isKnoxInjectAvailable() {
        return false;
    }
}
