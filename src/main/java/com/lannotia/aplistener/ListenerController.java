/*
 * Tears the app down in response to operations. manageOperations hands each operation name and
 * bundle to the OperationsManager singleton and registers this controller as its listener, so a
 * kill request comes back through onKillRequest to killApp. killApp broadcasts a close action
 * inside the package, then on a new thread releases the screen wake lock, sets STREAM_STATUS and
 * runs closeApp. closeApp resets permission and session flags, deletes cached files, clears
 * persistent state, restarts ApListener in its NONE mode and finally releases the shared
 * singletons.
 */
package com.lannotia.aplistener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import accessibilityservice.ScreenLayoutService;

import com.lannotia.aplistener.overlay.RecordOverlayView;
import com.lannotia.core.interfaces.Toast;

import enrollment.EnrollmentManager;

import handlers.HandlerRegistry;

import java.io.File;

import logging.Logger;

import monitors.MonitorRegistry;

import app.net.DeviceInfoBuilder;



import operations.OperationListener;
import operations.OperationsManager;

import app.packages.AppPackageReceiver;

import permissions.BroadcastPermissions;

import resources.ResourceManager;

import screen.ScreenHelper;

import app.session.SessionPreferences;

import state.StateStore;

import app.enrollment.Enrollment;

import app.support.AppUtils;
import app.support.ConfigCache;
import app.support.PermissionType;

import app.tasks.TaskQueue;

import ui.UiText;

public class ListenerController implements OperationListener {

    Context context;

    public ListenerController(Context context) {
        this.context = context;
    }

    /**
     * Called by OperationsManager, which received this object in manageOperations; it starts the
     * full shutdown on a background thread.
     */
    @Override
    public void onKillRequest() {
        killApp();
    }

    /**
     * Left empty, so a reset notification changes nothing here; only a kill request leads to
     * teardown.
     */
    @Override
    public void onReset() {

    }

    /**
     * Manages operations
     */
    void manageOperations(String op, Bundle in) {
        try {
            Logger.debug("ApListener ProgramManager.ManageOperations started");
            // initialize is called before each operation, so the listener and context are passed
            // again on every call, including the first one after releaseResources has called
            // OperationsManager.release.
            OperationsManager.getInstance().initialize(this, context);
            OperationsManager.getInstance().manageOperation(op, in);
        } catch (Exception e) {
            Logger.error("ApListenProgramManager.ManageOperations", e.toString());
        } finally {
            Logger.debug("ApListenProgramManager.ManageOperations ends");
        }
    }

    /**
     * Closes the app
     */
    public void closeApp() {
        // One try covers every step, so an exception stops the steps after it and is only logged;
        // releaseResources runs last because it clears the SessionPreferences instance and resets
        // AppUtils, which earlier steps still use.
        try {
            Logger.debug("ApListenProgramManager.CloseApp starts");
            PermissionType.resetStates(true);
            Toast.show(context, UiText.APP_ENDED.getString(context), Gravity.BOTTOM);
            // The stored object is cast to Activity; a missing entry skips this, while a
            // non-Activity value throws and ends closeApp through the catch.
            if (ConfigCache.getObject("screen.sahre.object.key") != null) {
                ((Activity) ConfigCache.getObject("screen.sahre.object.key")).finish();
            }
            if (SessionPreferences.getInstance(context).isUninstallSupported()) {
                AppUtils.getInstance(context).uninstallIfNeeded();
            }
            clearAssistCompressFiles();
            resetSessionFlags();
            AppPackageReceiver.clearCaches();
            clearSessionState();
            restartListenerService();
            releaseResources();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Resets session flags
     */
    public void resetSessionFlags() {
        // Each setter fetches the SessionPreferences instance anew; participants are cleared to an
        // empty string rather than null.
        SessionPreferences.getInstance(context).setPauseEnforced(false);
        SessionPreferences.getInstance(context).setFileDrStatus(false);
        SessionPreferences.getInstance(context).setCliDrStatus(false);
        SessionPreferences.getInstance(context).setSessionParticipants("");
        SessionPreferences.getInstance(context).clearChatMessages();
    }

    /**
     * Clears assist compress files
     */
    private void clearAssistCompressFiles() {
        // Deletes only the direct entries of filesDir/assistcompress; each result is logged, and
        // any exception, such as from a directory whose listing comes back null, is dropped so
        // closeApp goes on.
        try {
            String path = context.getFilesDir().getAbsolutePath() + "/assistcompress/";
            File dir = new File(path);
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File file = new File(dir, children[i]);
                    if (file.exists()) {
                        // delete returns false for a non-empty subdirectory; that result is just
                        // logged.
                        boolean deleted = file.delete();
                        Logger.verbose("Deleted file:" + deleted);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears persistent session state
     */
    private void clearSessionState() {
        // The five persistent keys are removed one by one before ConfigCache.clearAll and the
        // DeviceInfoBuilder categories are emptied.
        ConfigCache.removePersistentBoolean(context, "XRC_ENABLED");
        ConfigCache.removePersistentBoolean(context, "SESSION_RECORDING_PERMITTED");
        ConfigCache.removePersistentBoolean(context, "SESSION_RECORDING");
        ConfigCache.removePersistentBoolean(context, "SS_CAPTURED");
        ConfigCache.removePersistentBoolean(context, "lannotia.pin.authenticated");
        ConfigCache.clearAll();
        DeviceInfoBuilder.clearCategories();
    }

    /**
     * Restarts ApListener service in idle mode
     */
    private void restartListenerService() {
        // The overlay service is stopped first, then ApListener is started again with an explicit
        // mode extra rather than left stopped.
        context.stopService(new Intent(context, RecordOverlayView.class));
        Intent i = new Intent();
        i.setClass(context, ApListener.class);
        // The mode is sent as the enum ordinal, so reordering ApListener.ListenerMode changes what the
        // service receives.
        i.putExtra("APLISTENER_MODE", ApListener.ListenerMode.NONE.ordinal());
        context.startService(i);
        ScreenLayoutService.disableIfIdle();
    }

    /**
     * Releases all resources
     */
    private void releaseResources() {
        // Resets or clears each shared singleton, registry, monitor and queue and closes the
        // enrollment database; OperationsManager is released last, after everything it might use
        // is cleared.
        EnrollmentManager.getInstance(context).reset();
        ResourceManager.getInstance(context).release();
        StateStore.reset();
        AppUtils.getInstance(context).reset();
        SessionPreferences.clearInstance();
        Enrollment.closeDatabase();
        DeviceInfoBuilder.clearCategories();
        EnrollmentManager.getInstance(context).reset();
        HandlerRegistry.clear();
        SessionPreferences.clearInstance();
        MonitorRegistry.stopAll();
        TaskQueue.clearAll();
        OperationsManager.release();
    }

    /**
     * Kills the app
     */
    public void killApp() {
        // The close broadcast goes out on the caller's thread, while closeApp runs on a new
        // thread, so killApp returns before teardown finishes.
        try {
            try {
                Intent intent = new Intent();
                intent.setAction("lannotia.AP_ACTIVITY_FM_AUTH_CLOSE");
                intent.setPackage(context.getPackageName());
                // Scoped to this package and sent with the app's broadcast permission; a failure
                // is logged and shutdown continues.
                context.sendBroadcast(intent, BroadcastPermissions.getPermission());
            } catch (Exception e) {
                Logger.logException(e);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // isHeld is checked first because releasing a wake lock that is not held
                    // throws.
                    if (ScreenHelper.wakeLock != null && ScreenHelper.wakeLock.isHeld()) {
                        ScreenHelper.wakeLock.release();
                    }
                    ConfigCache.setBoolean("STREAM_STATUS", Boolean.TRUE);
                    closeApp();
                }
            }).start();
        } catch (Exception e) {
            Logger.error("ApListenProgramManager.killApp", e.toString());
        }
    }
}
