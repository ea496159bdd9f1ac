/*
 * Keeps two boolean switches, privacy acceptance and active, in an app-private SharedPreferences
 * file so they survive restarts; initialize must run first, as every other method reads the static
 * preferences it sets.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;

/** Device-wide switches kept across starts: privacy policy acceptance and an active session. */
public final class DeviceControl {

    private static final String PREFERENCES = "device.control";
    private static final String PRIVACY_ACCEPTED = "privacy.accepted";
    private static final String ACTIVE = "active";

    private static SharedPreferences preferences;

    private DeviceControl() {
    }

    public static void initialize(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * False when the key was never written, as on a fresh install.
     */
    public static boolean isPrivacyAccepted() {
        return preferences.getBoolean(PRIVACY_ACCEPTED, false);
    }

    public static void setPrivacyAccepted(boolean accepted) {
        preferences.edit().putBoolean(PRIVACY_ACCEPTED, accepted).apply();
    }

    public static void setActive(boolean active) {
        preferences.edit().putBoolean(ACTIVE, active).apply();
    }
}
