package app.identity;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.LinkedHashMap;
import java.util.Map;

import app.support.DeviceInfo;

/** The identifiers the device enrolls with. */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    /** The identifiers by name; those the device doesn't give are left out. */
    public static Map<String, String> collectIdentifiers(Context context) {
        Map<String, String> identifiers = new LinkedHashMap<>();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            identifiers.put("androidId", androidId);
        }
        String serial = DeviceInfo.getSerialNumber(context);
        if (!"Not Available".equalsIgnoreCase(serial)) {
            identifiers.put("serial", serial);
        }
        return identifiers;
    }

    /** The device in one line: manufacturer, model and Android release. */
    public static String describe(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }
}
