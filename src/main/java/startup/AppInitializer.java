package startup;

import android.content.Context;

import app.overlay.AuthConfig;
import logging.Logger;

/** What the app sets up when its launcher screen opens. */
public final class AppInitializer {

    private AppInitializer() {
    }

    public static void init(Context context) {
        Logger.init(context, false);
        AuthConfig.loadConfig(context);
    }
}
