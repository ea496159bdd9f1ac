package accessibilityservice;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.support.AppUtils;
import app.support.ConfigCache;
import app.support.PermissionState;
import app.support.PermissionType;
import logging.Logger;
import ui.UiText;

/**
 * Receives information about the layout changes of the system and the current app.
 * A listener can be added to receive layout updates using the {@link #addListener(ScreenLayoutListener)} method.
 * Alternatively, the {@link #getInstance()} method can be used to obtain the instance of the service that
 * was created by the Android system.
 *
 * @see AccessibilityService
 * @see AccessibilityEvent
 */
public class ScreenLayoutService extends AccessibilityService {
    protected static String SERVICE_CLASS_NAME = "com.lannotia.core.accessibility.ScreenLayoutService";
    private static ScreenLayoutService instance;
    private static final Object lock = new Object();
    private List<ScreenLayoutListener> listeners = new ArrayList<>();
    private String currentPackage = "";
    private String currentActivity = "";
    private volatile boolean compressedViews = true;
    private volatile boolean active = false;
    private AtomicBoolean passiveConfigApplied = new AtomicBoolean(false);
    private StreamStatusListener streamListener = null;

    /**
     * Disables all accessibility events
     */
    private void disableEvents() {
        if (active) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.feedbackType = 0;
            info.eventTypes = 0;
            info.flags = 0;
            info.notificationTimeout = 0;
            setServiceInfo(info);
            Logger.info("Configuring NO events");
        }
        active = false;
        compressedViews = true;
    }

    /**
     * A passive method for obtaining new information
     */
    private void configurePassiveEvents(boolean useCompressedViews) {
        if (passiveConfigApplied.get()) {
            return;
        }
        passiveConfigApplied.set(true);
        compressedViews = useCompressedViews;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_AUDIBLE
                | AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.flags = AccessibilityServiceInfo.DEFAULT |
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        if (!compressedViews) {
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        }
        info.notificationTimeout = 0;
        setServiceInfo(info);
        Logger.info("Configuring passive events. useCompressedViews: " +
                useCompressedViews);
    }


    /**
     * Returns an instance of the accessibility service. The instance will be null
     * if the user has not yet allowed the service or it has not been started by the Android system.
     *
     * @return {@link ScreenLayoutService} instance that may be null
     */
    public static ScreenLayoutService getInstance() {
        return instance;
    }

    /**
     * @param context {@link Context} that this method is called from
     * @return True if the service is running, false otherwise
     */
    public static boolean isRunning(Context context) {
        return instance != null;
    }

    /**
     * @param context {@link Context} that this call is made in
     * @return True if one of the active device admins is a profile owner app,
     * false otherwise
     */
    public static boolean hasProfileOwner(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = manager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName componentName : admins) {
                String pkgName = componentName.getPackageName();
                Logger.debug("accessibility", "admin:" + pkgName);
                Logger.debug("accessibility", "profile:" + manager.isProfileOwnerApp(pkgName));
                Logger.debug("accessibility", "device:" + manager.isDeviceOwnerApp(pkgName));

                if (manager.isProfileOwnerApp(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Disables all events of the service if no listener is registered
     */
    public static void disableIfIdle() {
        synchronized (lock) {
            if (instance != null && instance.listeners.isEmpty()) {
                instance.disableEvents();
            }
        }
    }

    /**
     * Adds a new listener that will receive the accessibility events of the service.
     * The first listener switches the service to active event receiving.
     *
     * @param listener {@link ScreenLayoutListener} to add
     * @return true if the listener was added, false otherwise
     */
    public boolean addListener(ScreenLayoutListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (lock) {
            if (listeners.size() == 0) {
                // This is the first call to add listener.
                // Configure the service for active event receiving.
                // If the configuration is already done, this won't have any effect all.
                configureActiveEvents(true);
            }
            Logger.warn("Add Type is " + listener.getClass().getName());
            if (listeners.contains(listener)) {
                return false;
            }
            listeners.add(listener);
            Logger.warn("Count is " + listeners.size());
            return true;
        }
    }

    /**
     * Configure all events that are needed if the service is actually going to be used
     *
     * @param useCompressedViews whether to use compressed views. If compressed views are not used,
     *                           views that are not important for accessibility are included as well.
     */
    public void configureActiveEvents(boolean useCompressedViews) {
        if (active && compressedViews == useCompressedViews) {
            return;
        }
        active = true;
        compressedViews = useCompressedViews;
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_AUDIBLE
                | AccessibilityServiceInfo.FEEDBACK_VISUAL;
        boolean hasTouchscreen = getApplicationContext()
                .getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED
                | AccessibilityEvent.TYPE_VIEW_LONG_CLICKED
                | AccessibilityEvent.TYPE_VIEW_SELECTED
                | AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_VIEW_SCROLLED
                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        if (hasTouchscreen) {
            info.eventTypes |= AccessibilityEvent.TYPE_VIEW_FOCUSED;
        }

        info.flags = AccessibilityServiceInfo.DEFAULT |
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
                | AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
        if (!compressedViews) {
            info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        info.notificationTimeout = 0;
        ScreenLayoutService.getInstance().setServiceInfo(info);
        Logger.info("Configuring active events. useCompressedViews: " +
                useCompressedViews);
    }

    /**
     * Removes the given listener
     *
     * @param listener {@link ScreenLayoutListener} to remove
     */
    public void removeListener(ScreenLayoutListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            listeners.remove(listener);
            Logger.warn("Remove Type is " + listener.getClass().getName());
            if (listeners.size() == 0) {
                disableEvents();
            }
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    @TargetApi(16)
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            if (event.getPackageName() != null &&
                    event.getPackageName().toString().equalsIgnoreCase
                            ("com.android.systemui")) {
                if (event.toString().toLowerCase().
                        contains(UiText.BL_NOTIFICATION.getString(getApplicationContext())) ||
                        event.toString().toLowerCase().
                                contains(UiText.BL_QUICKSETTINGS.getString(getApplicationContext())) ||
                        event.toString().toLowerCase().contains("alertdialog")) {
                    return;
                }
            }
            if (event.getPackageName() != null && event.getClassName() != null) {
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(), event.getClassName().toString());
                AccessibilityNodeInfo rootInfo = getRootInActiveWindow();
                if (rootInfo != null && rootInfo.getPackageName() != null &&
                        rootInfo.getPackageName().toString().
                                equalsIgnoreCase(event.getPackageName().toString())) {
                    currentPackage = componentName.getPackageName();
                    currentActivity = componentName.flattenToShortString();
                    Logger.
                            debug("Current Package", currentPackage);
                    if (currentPackage.contains("camera")) {
                        configureActiveEvents(false);
                    } else {
                        configureActiveEvents(true);
                    }

                }
                if (rootInfo != null) {
                    rootInfo.recycle();
                }
                if (!AppUtils.hasTouchscreen(getApplicationContext())) {
                    if (componentName.getPackageName() != null) {
                        currentPackage = componentName.getPackageName();
                    }
                    if (componentName.flattenToShortString() != null) {
                        currentActivity = componentName.flattenToShortString();
                    }
                }
                if (event.getClassName() != null) {
                    if (event.getClassName().toString().
                            equals("android.widget.ImageView")) {
                        Logger.debug("accessibility", "ScreenLayoutService::onAccessibilityEvent():ImageView is on top ");
                        return;
                    }
                }
            }
        }
        Logger.debug("ScreenChanged: Current Activity:", currentActivity,
                "CurrentPackage:", currentPackage);
        synchronized (lock) {
            try {
                if (listeners != null) {
                    for (ScreenLayoutListener listener : listeners) {
                        listener.onScreenChanged(event, currentActivity);
                    }
                }
            } catch (Exception e) {
                Log.e("accessibility", "Error calling screen layout changed listener", e);
            }
        }
    }

    @Override
    public void onInterrupt() {
        // Nothing to do
    }

    @Override
    protected void onServiceConnected() {
        Log.d("accessibility", "ScreenLayoutService::onServiceConnected()");
        super.onServiceConnected();
        PermissionType.ACCESSIBILITY.setState(PermissionState.Granted);
        instance = this;
        configurePassiveEvents(true);

        ConfigCache.setBoolean("lannotia.action.accessibility.enabled", Boolean.TRUE);
        if (streamListener == null) {
            streamListener = new StreamStatusListener();
            ConfigCache.registerKeys(streamListener, streamListener.watchedKeys);
        }

    }

    @Override
    public void onDestroy() {
        Log.d("accessibility", "ScreenLayoutService::onDestroy()");
        PermissionType.ACCESSIBILITY.setState(PermissionState.NotRequested);
        disableEvents();
        ConfigCache.setBoolean("lannotia.action.accessibility.enabled", Boolean.FALSE);

        super.onDestroy();
        instance = null;
    }

    private class StreamStatusListener implements ConfigCache.ChangeListener {
        private ArrayList<String> watchedKeys = new ArrayList<>();

        StreamStatusListener() {
            watchedKeys.add("STREAM_STATUS");
        }

        @Override
        public void onValueSet(String key) {
            if (key.equalsIgnoreCase("STREAM_STATUS")) {
                boolean streamStopped = ConfigCache.getBoolean("STREAM_STATUS");
                if (streamStopped && instance != null) {
                    instance.stopSelf();
                    instance.disableSelf();
                }
            }
        }

        @Override
        public void onValueRemoved(String message) {

        }

    }
}
