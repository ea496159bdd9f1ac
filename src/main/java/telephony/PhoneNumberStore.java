package telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

/** The device's own phone number, as the telephony service gives it. */
public final class PhoneNumberStore {

    private static PhoneNumberStore instance;

    private final Context context;

    private PhoneNumberStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneNumberStore getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneNumberStore(context);
        }
        return instance;
    }

    /** The number, or "" when it is unknown or not permitted. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getPhoneNumber() {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = manager != null ? manager.getLine1Number() : null;
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }
}
