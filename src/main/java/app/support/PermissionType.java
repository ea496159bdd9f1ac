/*
 * Decides which consent permissions the device still needs, and shows and reports their status.
 * Each constant holds a mutable state shared by the whole process. getRequired picks the carrier
 * or the default rule set from the persisted CARRIER_SUPPORT flag, marks APPEAR_ON_TOP granted
 * when overlay drawing is already allowed, and returns the types to ask for; hasPending scans that
 * list for any type not yet granted. setState records a change and mirrors its code into
 * ConfigCache, while showStatus and toJson render the current state on screen and as JSON.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import app.session.SessionPreferences;
import accessibilityservice.ScreenLayoutService;
import logging.Logger;
import com.lannotia.core.remotecontrol.knox.KnoxRemoteControl;
import com.lannotia.core.remotecontrol.knox.LicenseManager;
import com.att.rs.R;
import enrollment.EnrollmentManager;
import features.FeatureFlags;
import remotestub.StubDiscovery;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

/**
 * Permission types that require explicit user consent. <p>Also, it has provision to show status
 * i.e whether end user denied or granted consent for specific permission.</p>
 */
public enum PermissionType {

    SCREEN_CAST("alert.screen.share.consent", "START_NOW"),                                         //Screen capture permission
    SAMSUNG_KNOX("alert.samsung.knox.license.consent", "SAMSUNG_END_USER_LICENSE_AGREEMENT"),       //Samsung Knox licence agreement
    SONY_DEVICE_ADMIN("alert.sony.device.admin.consent", "SONY_END_USER_LICENSE_AGREEMENT"),	    //Sony device admin licence agreement
    APPEAR_ON_TOP("overlay.permission.consent", "DRAW_OVER_APPS"),	                                //Draw over other apps permission
    ACCESSIBILITY("accessibility.permission.consent", "ACCESSIBILITY");                             //Accessibility service consent

    private final String key;
    private final String agreementKey;
    /**
     * Lives on the constant itself, so it is shared by every caller in the process and starts as
     * NotRequested.
     */
    private PermissionState state = PermissionState.NotRequested;

    PermissionType(String key, String agreementKey) {
        this.key = key;
        this.agreementKey = agreementKey;
    }

    public synchronized static void resetStates(boolean doBoth) {
        // Assigns the fields directly, so unlike setState it writes nothing to ConfigCache and
        // notifies no listener. With doBoth false only SCREEN_CAST and APPEAR_ON_TOP return to
        // NotRequested; true also resets ACCESSIBILITY, SAMSUNG_KNOX and SONY_DEVICE_ADMIN.
        SCREEN_CAST.state = APPEAR_ON_TOP.state = PermissionState.NotRequested;
        if (doBoth) {
            ACCESSIBILITY.state = SAMSUNG_KNOX.state = SONY_DEVICE_ADMIN.state = PermissionState.NotRequested;
        }
    }

    public static List<PermissionType> getRequired(Context context, short flag, int features) {
        // Only this one flag value yields a list; any other value returns an empty list, which
        // makes hasPending false.
        if (flag == -32767) {
            return selectList(context, features);
        }
        return new ArrayList<>();
    }

    private static ArrayList<PermissionType> collectResumed(Context context, int features) {
        ArrayList<PermissionType> result = new ArrayList<>();
        // The Samsung rules apply only when frame buffer reading is unavailable and the stub
        // lookup reports a status other than 200.
        if (!AppUtils.hasReadFrameBufferPermissionAlt(context) && StubDiscovery.findStub(context).status != 200) {
            result.addAll(buildSamsungList(context));
        }
        if(Settings.canDrawOverlays(context) || AppUtils.hasOverlayPermission(context)) {
            // Goes through setState, so the grant is also written to ConfigCache; a failed check
            // here never moves the state back from Granted.
            APPEAR_ON_TOP.setState(PermissionState.Granted);
        }
        if(!APPEAR_ON_TOP.isGranted()){
            result.add(APPEAR_ON_TOP);
        }
        Logger.log("Resume: Enabled Features", features);
        // ACCESSIBILITY is asked for only when there is no profile owner, the enrollment mode is
        // not unrestricted, and every bit of the RC mask is set in features; e.g. with a mask of
        // 4, features 6 passes and 3 does not.
        if (!ScreenLayoutService.hasProfileOwner(context) && EnrollmentManager.getMode(context) !=
                EnrollmentManager.MODE_UNRESTRICTED) {
            // ACCESSIBILITY is added without checking whether it is granted.
            if ((features & FeatureFlags.RC.getBit()) == FeatureFlags.RC.getBit()) {
                result.add(ACCESSIBILITY);
            }
        }
        return result;
    }

    private static List<PermissionType> buildSamsungList(Context context) {
        ArrayList<PermissionType> result = new ArrayList<>();
        // On a Samsung device with Knox injection, SCREEN_CAST is asked for only under managed
        // enrollment and SAMSUNG_KNOX only while its license is not activated; any other device
        // just needs SCREEN_CAST until it is granted.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && KnoxRemoteControl.getDefault(context).isKnoxInjectAvailable()) {
            if (SessionPreferences.getInstance(context).isManagedEnrollment() && !SCREEN_CAST.isGranted()) {
                result.add(SCREEN_CAST);
            }
            if (!LicenseManager.getInstance(context).isActivated()) {
                result.add(SAMSUNG_KNOX);
            }
        } else if (!SCREEN_CAST.isGranted()) {
            result.add(SCREEN_CAST);
        }
        return result;
    }

    public static PermissionType fromKey(String name) {
        for (PermissionType type : values()) {
            // Keys are compared ignoring case; an unknown or null name returns null.
            if (type.key.equalsIgnoreCase(name)) return type;
        }
        return null;
    }

    private static List<PermissionType> selectList(Context context, int features) {
        List<PermissionType> list;
        // Boolean.TRUE.equals keeps a null value from being unboxed; the flag is read through
        // ConfigCache, which caches it after the first lookup.
        if (Boolean.TRUE.equals(ConfigCache.getPersistentBoolean(context, "CARRIER_SUPPORT", false))) {
            list = buildCarrierList(context, features);
        } else {
            list = collectResumed(context, features);
        }
        return list;
    }

    /**
     * Carrier rules: SCREEN_CAST depends only on frame buffer access and its own state, no Knox
     * license is asked for, and ACCESSIBILITY depends on the profile owner and the RC bit without
     * the enrollment mode check.
     */
    private static List<PermissionType> buildCarrierList(Context context, int features) {
        ArrayList<PermissionType> result = new ArrayList<>();
        if (!AppUtils.hasReadFrameBufferPermissionAlt(context) && !SCREEN_CAST.isGranted()) {
            result.add(SCREEN_CAST);
        }
        if(Settings.canDrawOverlays(context) || AppUtils.hasOverlayPermission(context)) {
            // Set directly rather than through setState, so this grant is not mirrored into
            // ConfigCache.
            APPEAR_ON_TOP.state = PermissionState.Granted;
        }
        if(!APPEAR_ON_TOP.isGranted()){
            result.add(APPEAR_ON_TOP);
        }

        if (!ScreenLayoutService.hasProfileOwner(context)) {
            //Check for agreement if remote control is enabled
            if ((features & FeatureFlags.RC.getBit()) == FeatureFlags.RC.getBit()) {
                result.add(ACCESSIBILITY);
            }
        }
        return result;
    }

    /**
     * True as soon as one required type is not Granted, so ACCESSIBILITY alone keeps this true
     * until its state is set to Granted.
     */
    public static boolean hasPending(Context context, short flag, int features) {
        for (PermissionType type : PermissionType.getRequired(context, flag, features)) {
            if (!type.isGranted()) return true;
        }
        return false;
    }

    public static void showStatus(ImageView statusView, PermissionType permission) {
        statusView.setImageResource(permission.state.getIconRes());
        // A Requested state spins the icon about its center, one full turn per second, with no
        // end; any other state stops a running spin.
        if (permission.state == PermissionState.Requested) {
            RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(1000);
            anim.setRepeatCount(RotateAnimation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            statusView.startAnimation(anim);
        } else {
            statusView.clearAnimation();
        }
    }

    /**
     * Writes one object holding a one-element Data array, e.g. SCREEN_CAST in state Granted gives
     * {"Data":[{"PermissionType":"START_NOW","PermissionStatus":1}]}. Try-with-resources closes
     * the writer; any failure is logged and an empty string is returned.
     */
    public String toJson() {
        StringWriter out = new StringWriter();
        try (JsonWriter jg = new Gson().newJsonWriter(out)) {
            jg.beginObject().name("Data").beginArray().beginObject()
                    .name("PermissionType").value(agreementKey)
                    .name("PermissionStatus").value(state.code).endObject().endArray();
            jg.endObject().flush();
            return out.toString();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return "";
    }

    public int getDescriptionRes() {
        switch (this) {
            case SAMSUNG_KNOX:
                return R.string.samsung_knox_eula_permission_desc;
            case SCREEN_CAST:
                return R.string.screen_cast_permission_desc;
            case SONY_DEVICE_ADMIN:
                return R.string.sony_device_admin_permission_desc;
            case ACCESSIBILITY:
                return R.string.accessibility_service_desc;
            case APPEAR_ON_TOP:
                return R.string.appear_on_top_permission_desc;
            default:
                return android.R.string.unknownName;
        }
    }

    public String getKey() {
        return key;
    }

    public int getIconRes() {
        switch (this) {
            case SAMSUNG_KNOX:
                return R.drawable.ic_samsung_knox;
            case SCREEN_CAST:
                return R.drawable.ic_screen_share;
            case SONY_DEVICE_ADMIN:
                return R.drawable.ic_sony_device_admin;
            case ACCESSIBILITY:
                return R.drawable.ic_accessibility;
            case APPEAR_ON_TOP:
                return R.drawable.ic_appear_on_top;
            default:
                return R.drawable.ic_sony_device_admin;
        }
    }

    public PermissionState getState() {
        return state;
    }

    public int getTitleRes() {
        switch (this) {
            case SAMSUNG_KNOX:
                return R.string.samsung_knox_eula_title;
            case SCREEN_CAST:
                return R.string.screen_cast_title;
            case SONY_DEVICE_ADMIN:
                return R.string.sony_device_admin_title;
            case ACCESSIBILITY:
                return R.string.accessibility_service_title;
            case APPEAR_ON_TOP:
                return R.string.appear_on_top_title;
            default:
                return android.R.string.untitled;
        }
    }

    /**
     * Only Granted counts; Requested, Denied, Stopped and NotRequested are all treated as not
     * granted.
     */
    public boolean isGranted() {
        return getState() == PermissionState.Granted;
    }

    /**
     * Also stores state.code under the constant's key in ConfigCache, which queues change
     * notifications for listeners registered on that key or a prefix of it.
     */
    public void setState(PermissionState state) {
        this.state = state;
        ConfigCache.setInteger(key, state.code);
    }
}
