package com.lannotia.core.remotecontrol.knox;

import android.content.Context;

/**
 * STAND-IN for the vendor's Knox licence manager. A licence server can't be reached from here, so
 * the licence is never activated.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    public static LicenseManager getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isActivated() {
        return false;
    }
}
