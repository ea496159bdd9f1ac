/*
 * Gathers device and app queries used elsewhere: a process-wide singleton caches this package's
 * info, its requested permissions, whether it is a system app and the display manager, and static
 * helpers check permission grants, manufacturer-specific details and firmware versions.
 * getInstance builds the singleton from the first context given, and reset clears it so the next
 * call rebuilds it. Instance methods use the cached context to start the system uninstall screen,
 * grant the overlay app-op through reflection, and build a reachability bundle that encodes what
 * the device can advertise as bit flags plus a comma-separated list of entries.
 */
package app.support;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemProperties;
import android.view.Display;

import com.att.rs.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import logging.Logger;

@SuppressLint("HardwareIds")
public class AppUtils {

    private static AppUtils instance = null;

    /**
     * The static autoConnect flag is written by the constructor and cleared by reset.
     */
    private static HashMap<String, String> cache = new HashMap<String, String>();
    private static boolean autoConnect = false;

    List<String> permissions = new ArrayList<String>();
    private PackageInfo packageInfo = null;

    private Context context = null;

    private boolean systemApp = false;
    private boolean userApp = true;

    private DisplayManager displayManager = null;

    private AppUtils(Context context) {
        try {
            this.context = context;
            Logger.init(context, false);
            // The package info is requested with a numeric flags value; any exception from here to
            // the end of the try is caught below, leaving the fields not yet set at their defaults
            // while getInstance still caches the instance.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 29151);
            int index = 0;
            for (String permission : packageInfo.requestedPermissions) {
                permissions.add(index, permission);
                index++;
            }
            int flags = packageInfo.applicationInfo.flags;
            // Either flag counts, so a preinstalled app that has since been updated is still
            // treated as a system app.
            if ((flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM || (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                systemApp = true;
            }
            userApp = !systemApp;
            autoConnect = context.getResources().getBoolean(R.bool.AUTO_CONNECT);
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        } catch (Exception e) {
            Logger.error("Exception while initializing the app utils", e.getMessage());
            Logger.logException(e);
        }
    }

    /**
     * Always returns false, whatever context is passed.
     */
    public static boolean isSupported(Context context) {
        return false;
    }

    /**
     * Checks the grant for this process's own pid and uid, so it reports what the running app
     * holds at the moment of the call.
     */
    private boolean hasPermission(String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasTouchscreen(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean isZebraDevice() {
        // Requires Android 11 or later and a manufacturer name containing "zebra" in any case.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("zebra"));
    }

    @SuppressLint("WrongConstant")
    private boolean uninstallPackage(String packageName) {
        try {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            context.startActivity(uninstallIntent);
            // Waits 200 milliseconds after starting the activity before returning.
            Thread.sleep(200);
            return true;
        } catch (Exception e) {
            Logger.error("AppUtils: UnInstall:" + e.toString());
        }
        return false;
    }

    public static boolean hasOverlayPermission(Context context) {
        // These static checks ask the package manager whether this package holds the given
        // permission, so they use the package name rather than a pid and uid.
        return context.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasDumpPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.DUMP, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasInjectEventsPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.INJECT_EVENTS", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocalMacPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.LOCAL_MAC_ADDRESS", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasMdmRemoteControlPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.sec.MDM_REMOTE_CONTROL", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadFrameBufferPermission(Context context) {
        return context.getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPhoneNumbersPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_NUMBERS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRebootPermission(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.REBOOT, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Performs the same check as hasRebootPermission.
     */
    public static boolean hasRebootPermissionAlt(Context context) {
        return context.getPackageManager().checkPermission(Manifest.permission.REBOOT, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Performs the same check as hasReadFrameBufferPermission.
     */
    public static boolean hasReadFrameBufferPermissionAlt(Context context) {
        return context.getPackageManager().checkPermission("android.permission.READ_FRAME_BUFFER", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first context passed in is kept for the life of the instance; later calls ignore their
     * argument until reset clears the instance.
     */
    public static synchronized AppUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtils(context);
        }
        return instance;
    }

    /**
     * Returns 1 for "motorola solutions", 2 for "motorola" and -1 otherwise, and the two positive
     * results apply only on Android 11 or later; for example "Motorola Solutions" on Android 12
     * gives 1.
     */
    public static int getMotorolaType() {
        int motorolaType = -1;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("motorola solutions")) {
            motorolaType = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equalsIgnoreCase("motorola")) {
            motorolaType = 2;
        }
        return motorolaType;
    }

    /**
     * Only LG, HTC and Pantech devices read a vendor system property; every other manufacturer,
     * and any exception while reading, gives Build.VERSION.INCREMENTAL.
     */
    public static synchronized String getFirmwareVersion() {
        String firmwareVersion = Build.VERSION.INCREMENTAL;
        try {
            String model;
            switch (Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)) {
                case "lge":
                    // LG devices from Android 9 on use the vendor-prefixed property name.
                    model = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "ro.vendor.lge.swversion" : "ro.lge.swversion";
                    break;
                case "htc":
                    model = "ro.product.version";
                    break;
                case "pantech":
                    model = "ro.product.baseband_ver";
                    break;
                default:
                    return firmwareVersion;
            }
            firmwareVersion = SystemProperties.get(model);
        } catch (Exception e) {
            // Fall back to the incremental build version.
        }
        return firmwareVersion;
    } // End of getFirmwareVersion

    /**
     * With carrier support on, the uninstall screen opens only once, because the prompted flag is
     * stored before the attempt even if the attempt fails. With carrier support off, it opens on
     * every call for a non-system app. In all other cases, and on any exception, the method
     * returns false.
     */
    public Boolean uninstallIfNeeded() {
        try {
            if (ConfigCache.getBooleanOrDefault("CARRIER_SUPPORT", Boolean.FALSE) && !ConfigCache.getBoolean("uninstallation_prompted")) {
                ConfigCache.setBoolean("uninstallation_prompted", Boolean.TRUE);
                return uninstallPackage(context.getPackageName());
            } else if (!ConfigCache.getBoolean("CARRIER_SUPPORT") && getInstance(context).isUserApp()) {
                return uninstallPackage(context.getPackageName());
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Returns "Not Available" when the property is unset or empty, or when reading it throws.
     */
    public synchronized String getSystemProperty(String property) {
        String keyName = "Not Available";
        try {
            keyName = SystemProperties.get(property);

            if (keyName == null || keyName.isEmpty()) {
                keyName = "Not Available";
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());

        }
        return keyName;
    }

    /**
     * A display matches only if it has the given id, is not private and is a presentation display;
     * no match, or any exception such as a missing display manager, gives false.
     */
    public boolean hasActiveDisplay(int displayId) {
        boolean activeDisplay = false;
        try {
            Display[] displays = displayManager.getDisplays();
            if (displays != null && displays.length > 0) {
                for (Display display : displays) {
                    if (display.getDisplayId() == displayId
                            && (display.getFlags() & Display.FLAG_PRIVATE) != Display.FLAG_PRIVATE
                            && (display.getFlags() & Display.FLAG_PRESENTATION) == Display.FLAG_PRESENTATION) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return activeDisplay;
    }

    /**
     * Clears the instance fields and the static singleton, so the next getInstance call builds a
     * fresh instance from whatever context it receives.
     */
    public void reset() {
        autoConnect = false;
        permissions.clear();
        packageInfo = null;
        context = null;
        systemApp = false;
        userApp = true;
        synchronized (AppUtils.class) {
            instance = null;
        }
    }

    /**
     * Requires this process to hold UPDATE_APP_OPS_STATS. The op code is looked up through the
     * hidden strOpToOp method, and if that call fails the preset code is kept. setMode then allows
     * the overlay op for this uid and package. The result is true only if the setMode call does
     * not throw.
     */
    public boolean enableDrawOverApps(Context context) {
        if (hasPermission("android.permission.UPDATE_APP_OPS_STATS")) {
            int permissionName = 24;
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method getOpNameMethod = AppOpsManager.class.getMethod("strOpToOp", String.class);
                Method setModeMethod = AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class);
                try {
                    permissionName = (int) getOpNameMethod.invoke(manager, "android:system_alert_window");
                } catch (IllegalAccessException e) {
                    Logger.error("enableDrawOverApps: strOpToOp method not accessible " + e.getMessage());
                } catch (InvocationTargetException e) {
                    Logger.error("enableDrawOverApps: strOpToOp method invoke failed " + e.getMessage());
                }
                setModeMethod.invoke(manager, permissionName, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
                return true;
            } catch (Exception e) {
                Logger.logException(e);
            }

        }
        return false;
    }

    public int getVersionCode() {
        int versionCode = -1;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

    public String getVersionName() {
        String versionName = "";
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }
        return versionName;
    }

    public Bundle buildReachabilityBundle(int displayId, String aclInfo) {
        // Display ids above zero count as drawable displays; a displayId of 0 or less never adds
        // the bit-4 entry.
        boolean drawFeatureSupport = displayId > 0;
        int reachability = 0;
        List<String> advertisements = new ArrayList<>();
        Bundle bundle = new Bundle();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            reachability = reachability | 1;
            String str = String.format(Locale.ENGLISH, "%d:", 1);
            advertisements.add(str);
        } else {
            // A missing launch intent still counts as launchable unless the launcher_alias
            // resource is "none".
            if (!context.getString(R.string.launcher_alias).equalsIgnoreCase("none")) {
                reachability = reachability | 1;
                String str = String.format(Locale.ENGLISH, "%d:", 1);
                advertisements.add(str);
            }
        }

        String str;
        String serialNumber = DeviceInfo.getSerialNumber(context);
        // The serial must be non-empty and not the "Not Available" placeholder before bits 2 and 4
        // are set.
        if (StringUtils.isNotEmpty(serialNumber) && !serialNumber.equalsIgnoreCase("Not Available")) {
            reachability = reachability | 2;
            str = String.format(Locale.ENGLISH, "%d:%s", 2, serialNumber);
            advertisements.add(str);

            if (drawFeatureSupport) {
                reachability = reachability | 4;
                str = String.format(Locale.ENGLISH, "%d:%s:%d", 4, serialNumber, displayId);
                advertisements.add(str);
            }
        }

        if (aclInfo != null && !aclInfo.isEmpty()) {
            reachability = reachability | 0x100;
            str = String.format(Locale.ENGLISH, "%d:%s", 256, aclInfo);
            advertisements.add(str);
        }

        // Bit 0x40 is set when the fcm_reachable resource is false, and unlike the other bits it
        // adds no list entry.
        if (!context.getResources().getBoolean(R.bool.fcm_reachable)) {
            reachability = reachability | 0x40;
        }

        // For example, with a launch intent, serial "S1", displayId 2, aclInfo "x" and
        // fcm_reachable true, reachability is 1|2|4|0x100 = 263 and reachabilityInfo is
        // "1:,2:S1,4:S1:2,256:x"; when nothing applies the bundle is returned empty.
        if (reachability > 0) {
            bundle.putInt("reachability", reachability);
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<String> iterator = advertisements.iterator();
            while (iterator.hasNext()) {
                // A comma is added before every entry except the first.
                if (!stringBuilder.toString().isEmpty()) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(iterator.next());
            }
            bundle.putString("reachabilityInfo", stringBuilder.toString());
        }
        return bundle;
    }

    /**
     * Returns the display with the given id, whether private or not, or null if none matches or
     * the lookup throws.
     */
    public Display getDisplay(int displayId) {
        try {
            Display[] displays = displayManager.getDisplays();
            if (displays != null && displays.length > 0) {
                for (Display display : displays) {
                    if (display.getDisplayId() == displayId) {
                        return display;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The result has as many slots as there are displays, with private ones skipped and the unused
     * slots at the end left null; for example, three displays with the middle one private give
     * [first, third, null]. Any exception gives null.
     */
    public Display[] getDisplays() {
        try {
            Display[] displays = displayManager.getDisplays();
            Display[] filteredDisplays = new Display[displays.length];
            int index = 0;
            if (displays.length > 0) {
                for (Display display : displays) {
                    if ((display.getFlags() & Display.FLAG_PRIVATE) == Display.FLAG_PRIVATE) {
                        continue;
                    }
                    filteredDisplays[index] = display;
                    index++;

                }
            }
            return filteredDisplays;
        } catch (Exception e) {
        }
        return null;
    }

    public DisplayManager getDisplayManager() {
        return displayManager;
    }

    public boolean isUserApp() {
        return userApp;
    }
}
