package core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.att.rs.R;

import app.overlay.AuthConfig;

/** The app's screens as the device shows them: the PIN screen, and the launcher alias. */
public final class DeviceManager {

    private static DeviceManager instance;

    private final Context context;

    private DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /** The PIN screen that AuthConfig names. */
    public Intent getLaunchIntent() {
        Intent intent = new Intent(context, AuthConfig.getAuthActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** Shows or hides the launcher alias, when the build has one. */
    public void setEnabled(Context context, boolean enabled) {
        String alias = context.getString(R.string.launcher_alias);
        if (!"none".equalsIgnoreCase(alias)) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, alias),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
