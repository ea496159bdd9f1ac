package remotestub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.List;

import logging.Logger;

/**
 * A Helper class to facilitate discovery and verification of stubs
 */
public abstract class StubDiscovery {
    private static boolean rebootPermitted = false;

    /**
     * Verifies the given package has the supplied permission granted
     *
     * @param context    {@link Context} to use for getting the {@link PackageManager}
     * @param pkgName    name of the package to check permissions
     * @param permission permission constant from Android
     * @return true if the package has the requested permission, false otherwise
     */
    private static boolean hasPermission(Context context, String pkgName, String permission) {
        return context.getPackageManager().
                checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tries to discover stubs installed on device by looking for the remote control service
     * in the installed packages and verifying it
     *
     * @param context {@link Context} to use for discovery
     * @return a StubResult of the stub
     */
    public static StubResult<PackageInfo> findStub(Context context) {
        StubResult<PackageInfo> response = new StubResult<>(404);
        try {
            List<PackageInfo> pkgInfos = context.getPackageManager().
                    getInstalledPackages(
                            PackageManager.GET_SERVICES |
                                    PackageManager.GET_PERMISSIONS);

            for (PackageInfo pkgInfo : pkgInfos) {
                ServiceInfo[] services = pkgInfo.services;

                if (services != null) {
                    for (ServiceInfo service : services) {
                        if (service.name.equalsIgnoreCase("com.lannotia.stubrc.RemoteControlService") &&
                                hasRequiredPermissions(context, service.packageName) &&
                                verifyStub(context, service.packageName).status == 200) {
                            response.value = pkgInfo;
                            response.status = 200;
                            break;
                        }
                    }

                    if (response.status == 200) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("", "discoverPossibleStub: " + e.getMessage());
        }

        return response;
    }

    /**
     * A helper method to find a stub that can be connected
     *
     * @param context {@link Context} to use
     * @return a StubResult of the stub
     */
    public static StubResult<PackageInfo> findConnectedStub(Context context) {
        StubResult<PackageInfo> response = findStub(context);
        if (response.status == 200) {
            response = verifyStub(context, response.value.packageName);
        }
        return response;
    }

    /**
     * Verifies that the provided package name has the FrameBufferPermission granted
     *
     * @param context {@link Context} to use
     * @param pkgName name of the package to be verified
     * @return return true if has the permission; false otherwise
     */
    private static boolean hasFrameBufferPermission(Context context, String pkgName) {
        return hasPermission(context, pkgName, "android.permission.READ_FRAME_BUFFER");
    }

    /**
     * Verifies that the provided package name has the InjectPermission granted
     *
     * @param context {@link Context} to use
     * @param pkgName name of the package to be verified.
     * @return return true if has permission; false otherwise
     */
    private static boolean hasInjectPermission(Context context, String pkgName) {
        return hasPermission(context, pkgName, "android.permission.INJECT_EVENTS");
    }

    /**
     * Verifies that the provided package name has the RebootPermission granted
     *
     * @param context {@link Context} to use
     * @param pkgName name of the package to be verified.
     * @return return true if has permission; false otherwise
     */
    private static boolean hasRebootPermission(Context context, String pkgName) {
        return hasPermission(context, pkgName, "android.permission.REBOOT");
    }

    public static boolean isRebootPermitted() {
        return rebootPermitted;
    }

    /**
     * Verifies if the given stub package has the required Permissions.
     *
     * @param context {@link Context} to use
     * @param pkgName name of the stub package to verify
     * @return return true if the package has the required permissions; false otherwise.
     */
    private static boolean hasRequiredPermissions(Context context, String pkgName) {
        return hasFrameBufferPermission(context, pkgName) &&
                hasInjectPermission(context, pkgName);
    }

    /**
     * Verifies that the stub can be connected to. Conditions for verification are
     * 1. Stubs package namespace should be same as the app's
     * 2. Stubs pkginfo must have the service, and required permissions needed by the application
     * Also records whether the stub holds the reboot permission.
     *
     * @param context {@link Context} to use
     * @param pkgName name of the stub to verify
     * @return a StubResult with status 200 and the package info if the stub is OK; status 404 otherwise
     */
    private static StubResult<PackageInfo> verifyStub(Context context, String pkgName) {
        StubResult<PackageInfo> response = new StubResult<>(404);
        if (pkgName != null && !pkgName.isEmpty()) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkgName,
                        PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
                for (ServiceInfo service : info.services) {
                    if (service.name.equalsIgnoreCase("com.lannotia.stubrc.RemoteControlService") &&
                            hasRequiredPermissions(context, service.packageName)) {
                        rebootPermitted = hasRebootPermission(context, service.packageName);

                        String[] stubPkgSplit = info.packageName.split("\\.");
                        String[] appPkgsplit = context.getPackageName().split("\\.");
                        if (appPkgsplit[0].equalsIgnoreCase(stubPkgSplit[0]) &&
                                appPkgsplit[1].equalsIgnoreCase(stubPkgSplit[1])) {
                            response.value = info;
                            response.status = 200;

                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException ignore) {

            }
        }
        return response;
    }

    public static class StubResult<T> {
        public T value;
        public int status;

        public StubResult(int httpStatus) {
            status = httpStatus;
        }
    }

}
