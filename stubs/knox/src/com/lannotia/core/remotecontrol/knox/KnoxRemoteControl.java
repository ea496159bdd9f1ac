package com.lannotia.core.remotecontrol.knox;

import android.content.Context;
import android.os.Build;

/**
 * STAND-IN for the vendor's Knox remote-control SDK, which can't be had here. The SDK ships on
 * Samsung devices, so there it reports Knox input injection as available (its licence is another
 * matter: see LicenseManager); elsewhere it is absent.
 */
public class KnoxRemoteControl {

    private static final KnoxRemoteControl DEFAULT = new KnoxRemoteControl();

    public static KnoxRemoteControl getDefault(Context context) {
        return DEFAULT;
    }

    public boolean isKnoxInjectAvailable() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }
}
