package com.lannotia.core.interfaces;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** A long toast at the given gravity, posted to the main looper from any thread. */
public final class Toast {

    private Toast() {
    }

    public static void show(Context context, CharSequence text, int gravity) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            android.widget.Toast toast = android.widget.Toast.makeText(app, text, android.widget.Toast.LENGTH_LONG);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }
}
