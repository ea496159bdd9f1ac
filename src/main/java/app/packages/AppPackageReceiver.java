/*
 * Keeps process-wide static caches of installed-package data: package infos and display labels by
 * package name, the app's own permission grants, and the packages that can open web links or act
 * as a home screen. loadInstalledPackages fills them, starting a background thread for the full
 * package scan and filling the rest on the calling thread. getAppLabel and getPackageNameForLabel
 * read and extend the label cache, and clearCaches drops the package-info map, which the next load
 * re-creates. The broadcast callback itself does nothing.
 */
package app.packages;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.SparseArray;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppPackageReceiver extends BroadcastReceiver {

    /**
     * clearCaches sets this to null. loadInstalledPackages creates a new map when it finds null.
     */
    private static ConcurrentHashMap<String, PackageInfo> packageInfos = new ConcurrentHashMap<>();
    /**
     * Package name to display label; filled by getAppLabel on a miss and by the background scan in
     * loadInstalledPackages, and never emptied by clearCaches.
     */
    private static ConcurrentHashMap<String, String> appLabels = new ConcurrentHashMap<>();
    /**
     * Set on each loadInstalledPackages call to the app's own package, fetched with its requested
     * permissions.
     */
    private static PackageInfo ownPackageInfo = null;
    /**
     * Taken from the system service at the end of loadInstalledPackages; null until the first load
     * finishes.
     */
    private static ActivityManager activityManager = null;
    /**
     * Own requested permission name to whether PackageManager reported it granted at the last
     * load; a later load overwrites entries but never removes any.
     */
    private static HashMap<String, Boolean> permissionGrants = new HashMap<>();
    /**
     * Packages with an activity that handles a VIEW intent for an http URL, mapped to whatever
     * PackageInfo packageInfos held for them at that moment, which is null if the background scan
     * had not stored it yet.
     */
    private static HashMap<String, PackageInfo> browserPackages = new HashMap<>();
    /**
     * Same as browserPackages, for activities that resolve a MAIN intent in the HOME category.
     */
    private static HashMap<String, PackageInfo> homePackages = new HashMap<>();

    /**
     * Emptied by clearCaches but never set to null, so it stays usable after a clear.
     */
    private static SparseArray<Object> sparseCache = new SparseArray<>();

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * Locks on the class. Only packageInfos is nulled and sparseCache emptied; the label,
     * permission, browser and home maps keep their entries, so getAppLabel can still answer from
     * cache after a clear.
     */
    public synchronized static void clearCaches() {
        if (packageInfos != null) {
            packageInfos.clear();
            // Nulling rather than only clearing is what makes loadInstalledPackages and its scan
            // thread allocate a new map.
            packageInfos = null;
        }

        if (sparseCache != null) {
            sparseCache.clear();
        }
    }

    /**
     * Answers from appLabels when possible, otherwise asks PackageManager for the application's
     * label. Returns an empty string when the package is not found or the lookup throws; both
     * cases are logged.
     */
    public static String getAppLabel(final Context context, final String packageName) {
        // returns the app label for pkgname

        if (appLabels.containsKey(packageName))
            return appLabels.get(packageName);

        String label = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appinfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label = packageManager.getApplicationLabel(appinfo).toString();
            // Empty labels are not cached, so a package whose label is empty is queried again on
            // every call.
            if (label != null && !label.isEmpty())
                appLabels.put(packageName, label);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return label;
    }

    /**
     * The exact-match containsValue test gates a case-insensitive scan: with a cached label
     * "Mail", the input "Mail" returns its package, while "mail" returns null unless some label
     * equals "mail" exactly. When several packages share the label, the first one the iteration
     * reaches wins.
     */
    public static String getPackageNameForLabel(final String appLabel) {
        // returns the package name from the app label

        if (appLabels.containsValue(appLabel)) {
            Set<Map.Entry<String, String>> entries = appLabels.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                if (entry.getValue().equalsIgnoreCase(appLabel))
                    return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Starts the full package scan on a new thread and returns without waiting for it; the
     * permission, browser, home and ActivityManager steps below run on the calling thread straight
     * away.
     */
    public static void loadInstalledPackages(final Context context) {
        if (packageInfos == null)
            packageInfos = new ConcurrentHashMap<>();
        if (packageInfos != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // GET_PERMISSIONS fills each PackageInfo's permission arrays;
                    // GET_UNINSTALLED_PACKAGES widens the list to packages removed but with their
                    // data kept.
                    for (PackageInfo pkgInfo : context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES)) {
                        // Each package has its own try, so a failure on one package is logged and
                        // the scan moves on to the next.
                        try {
                            // Re-created here because clearCaches can null the map while the scan
                            // is still running.
                            if (packageInfos == null)
                                packageInfos = new ConcurrentHashMap<>();
                            if (appLabels == null)
                                appLabels = new ConcurrentHashMap<>();
                            if (packageInfos != null)
                                packageInfos.put(pkgInfo.packageName, pkgInfo);
                            if (pkgInfo != null) {
                                packageInfos.put(pkgInfo.packageName, pkgInfo);
                                // Overwrites any label getAppLabel cached earlier for the same
                                // package.
                                appLabels.put(pkgInfo.packageName, context.getPackageManager().getApplicationLabel(pkgInfo.applicationInfo).toString());
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            });

            thread.start();
        }

        try {

            // Reads the app's own requested permissions and records, for each, whether
            // PackageManager reports it granted to this package.
            ownPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String permission : ownPackageInfo.requestedPermissions) {
                boolean granted = (context.getPackageManager().checkPermission(permission, ownPackageInfo.packageName) == PackageManager.PERMISSION_GRANTED);
                permissionGrants.put(permission, granted);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }

        try {
            // Build a http Intent
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only the resolving activities are used; the URL is never opened.
            intent.setData(Uri.parse("http://google.com"));
            // List the apps that handle http Intents
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
                // The value is read from packageInfos now, so it reflects only what the background
                // thread has stored so far.
                browserPackages.put(resolveInfo.activityInfo.packageName, packageInfos.get(resolveInfo.activityInfo.packageName));
            }
        } catch (Exception e) {
        }

        try {
            // Build a Home LAUNCHER Intent
            Intent galaxyIntent = new Intent(Intent.ACTION_MAIN);
            galaxyIntent.addCategory(Intent.CATEGORY_HOME);
            // List the apps resolve the intent
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(galaxyIntent, 0)) {
                // Home screens are found the same way through a MAIN intent in the HOME category,
                // with values again read from packageInfos at this moment.
                homePackages.put(resolveInfo.activityInfo.packageName, packageInfos.get(resolveInfo.activityInfo.packageName));
            }
        } catch (Exception e) {
        }

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
