package com.lannotia.aplistener.overlay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The recording indicator's service; stopping it removes the indicator. */
public class RecordOverlayView extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
