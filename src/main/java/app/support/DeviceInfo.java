package app.support;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import telephony.PhoneNumberStore;

/**
 * Device facts for enrollment and device-info reports. A value the device doesn't give reads as
 * "Not Available".
 */
public final class DeviceInfo {

    private static final String NOT_AVAILABLE = "Not Available";

    private DeviceInfo() {
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orNotAvailable(String value) {
        return StringUtils.isNotEmpty(value) ? value : NOT_AVAILABLE;
    }

    /** The network's country code, else the locale's. */
    public static String getCountry(Context context) {
        TelephonyManager manager = telephony(context);
        String country = manager != null ? manager.getNetworkCountryIso() : null;
        return StringUtils.isNotEmpty(country) ? country.toUpperCase(Locale.ENGLISH) : Locale.getDefault().getCountry();
    }

    /** The device's own phone number, or "" when unknown. */
    public static String getMdn(Context context) {
        return PhoneNumberStore.getInstance(context).getPhoneNumber();
    }

    public static String getSerialNumber(Context context) {
        try {
            return orNotAvailable(Build.getSerial());
        } catch (SecurityException e) {
            return NOT_AVAILABLE;
        }
    }

    /** Info 1021: the network operator's name. */
    public static String getInfo1021(Context context) {
        TelephonyManager manager = telephony(context);
        return orNotAvailable(manager != null ? manager.getNetworkOperatorName() : null);
    }

    /** Info 1023: the SIM operator's name. */
    public static String getInfo1023(Context context) {
        TelephonyManager manager = telephony(context);
        return orNotAvailable(manager != null ? manager.getSimOperatorName() : null);
    }

    /** Info 1411: the device's Android id. */
    public static String getInfo1411(Context context) {
        return orNotAvailable(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager manager = telephony(context);
        return manager != null && manager.isNetworkRoaming();
    }
}
