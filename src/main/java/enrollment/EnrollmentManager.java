package enrollment;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.config.ConnectConfig;
import app.enrollment.Enrollment;
import app.identity.IdentifierException;
import app.session.SessionPreferences;
import app.support.StringUtils;
import device.enrollment.DeviceInfoUpdater;
import device.enrollment.EnrollmentRemover;
import device.enrollment.EnrollmentService;
import device.enrollment.PreEnrollmentService;
import device.enrollment.SessionHandleFetcher;
import enrollstatus.EnrollmentStatus;
import logging.Logger;

/**
 * The device's enrollment with the enrollment server: enrolling from a support link, the session
 * handle of an enrolled device, unenrolling, and the enrollment mode kept in SessionPreferences.
 */
public class EnrollmentManager {

    /** A managed enrollment (mode 5 or 7) is restricted; 7 lifts the restrictions again. */
    public static final int MODE_RESTRICTED = 5;
    public static final int MODE_UNRESTRICTED = 7;

    private static final int TIMEOUT_MS = 2 * 60 * 1000;

    private static EnrollmentManager instance;

    private final Context context;

    private EnrollmentManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized EnrollmentManager getInstance(Context context) {
        if (instance == null) {
            instance = new EnrollmentManager(context);
        }
        return instance;
    }

    public static int getMode(Context context) {
        return SessionPreferences.getInstance(context).getEnrollmentMode();
    }

    public static boolean isRestricted(Context context) {
        return SessionPreferences.getInstance(context).isManagedEnrollment();
    }

    public static boolean isUnrestricted(Context context) {
        return getMode(context) == MODE_UNRESTRICTED;
    }

    public String getModeName() {
        switch (getMode(context)) {
            case MODE_RESTRICTED:
                return "Restricted";
            case MODE_UNRESTRICTED:
                return "Unrestricted";
            default:
                return "Standard";
        }
    }

    public Enrollment getCurrentEnrollment() {
        return Enrollment.getEnrollment(context);
    }

    public EnrollmentStatus getEnrollmentStatus() {
        Enrollment enrollment = getCurrentEnrollment();
        boolean enrolled = enrollment != null && StringUtils.isNotEmpty(enrollment.getEnrollKey());
        return new EnrollmentStatus(enrolled ? EnrollmentStatus.State.Enrolled : EnrollmentStatus.State.NotEnrolled);
    }

    /**
     * Pre-enrolls against the link's server, enrolls with the PIN and id it signs, and uploads the
     * device info. Never null: any failure gives NotEnrolled.
     */
    public EnrollmentStatus enrollFromUrl(String url) {
        try {
            boolean production = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
            Enrollment preEnrolled = PreEnrollmentService.preEnroll(context, url, "", null, null, production);
            Enrollment enrolled = preEnrolled != null ? EnrollmentService.enroll(context, TIMEOUT_MS, preEnrolled) : null;
            if (enrolled != null) {
                // A failed upload is kept as needToUpdateInfo and retried with the handle request.
                DeviceInfoUpdater.updateDeviceInfo(context, enrolled, TIMEOUT_MS, enrolled.getToken());
                return new EnrollmentStatus(EnrollmentStatus.State.Enrolled);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return new EnrollmentStatus(EnrollmentStatus.State.NotEnrolled);
    }

    /** The handle of the session waiting for this device: "" when none, null when unreachable. */
    public String getSessionHandle(Enrollment enrollment) throws IdentifierException {
        if (enrollment == null || !StringUtils.isNotEmpty(enrollment.getEnrollKey())) {
            throw new IdentifierException("Enrollment has no key");
        }
        try {
            return SessionHandleFetcher.fetchHandle(context, enrollment, TIMEOUT_MS);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * For an enrolled device, sends a pending device-info update and asks for the session handle,
     * waiting at most the config's timeout. Null or empty means "not yet".
     */
    public String enrollAndGetHandle(ConnectConfig config) throws IdentifierException {
        Enrollment enrollment = getCurrentEnrollment();
        if (enrollment == null) {
            return null;
        }
        int timeout = config != null && config.timeout > 0 ? config.timeout * 1000 : TIMEOUT_MS;
        if (enrollment.isNeedToUpdateInfo()) {
            try {
                DeviceInfoUpdater.updateDeviceInfo(context, enrollment, timeout, enrollment.getToken());
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return getSessionHandle(enrollment);
    }

    /** Removes the current enrollment, on the server and here, when its enroll id is the given one. */
    public void unenrollIfMatch(String id) {
        Enrollment enrollment = getCurrentEnrollment();
        if (enrollment == null || id == null || !id.equals(enrollment.getEnrollId())) {
            return;
        }
        try {
            EnrollmentRemover.removeEnrollment(context, enrollment, TIMEOUT_MS);
        } catch (Exception e) {
            Logger.logException(e);
        }
        enrollment.save(context);
    }

    /** Forgets the instance, so the next getInstance starts afresh. */
    public void reset() {
        synchronized (EnrollmentManager.class) {
            instance = null;
        }
    }
}
