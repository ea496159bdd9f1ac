/*
 * Foreground service that runs one session hub. The mode in each start intent decides the path:
 * technician-init and disaster modes post the notification and open the session on a background
 * thread, and any other mode closes the hub and stops the service. The hub reports back through
 * this class as its listener and sink. Tool-state changes are written to ConfigCache under
 * "ToolState:" plus the module id, and a closed session kills the app through the controller.
 */
package com.lannotia.aplistener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.att.rs.R;

import app.asl.AslHub;
import app.asl.SessionState;
import app.session.SessionPreferences;
import app.support.ConfigCache;
import logging.Logger;
import permissions.BroadcastPermissions;
import session.SessionLayerEvents;
import sink.SessionSink;
import ui.UiText;

/**
 * The foreground service that hosts the session: it runs the hub for the handle it is given,
 * reports tool states into ConfigCache, and tears the app down when the session closes.
 */
public class ApListener extends Service implements SessionState.StateListener, SessionSink {

    /** Sent as its ordinal in APLISTENER_MODE, so the order must not change. */
    public enum ListenerMode {
        /**
         * Decoded by ordinal from the intent, so NONE is 0, TECHiNICIAN_INIT is 1 and DISASTER is
         * 2.
         */
        NONE,
        TECHiNICIAN_INIT,
        DISASTER
    }

    private static final String CHANNEL = "session";

    private AslHub hub;
    private ListenerController controller;

    /** The End dialog's "exit all" ends the session: the session layer cleans up. */
    private final BroadcastReceiver exitAll = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Limited to this app's package and sent with the broadcast permission, so receivers
            // must hold that permission.
            Intent cleanup = new Intent("lannotia.apkillcleanup").setPackage(getPackageName());
            sendBroadcast(cleanup, BroadcastPermissions.getPermission());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new ListenerController(this);
        // The receiver is exported, but only senders holding the broadcast permission reach it.
        registerReceiver(exitAll, new IntentFilter("lannotia.activityIntent.ExitAll"),
                BroadcastPermissions.getPermission(), null, Context.RECEIVER_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes NONE; the mode extra must be 0, 1 or 2, or the array lookup
        // throws.
        ListenerMode mode = intent == null ? ListenerMode.NONE
                : ListenerMode.values()[intent.getIntExtra("APLISTENER_MODE", ListenerMode.NONE.ordinal())];
        Logger.info("ApListener started in mode ", mode);
        if (intent != null && intent.hasExtra("operation")) {
            // Operations are handled before the mode switch, for every mode including NONE.
            controller.manageOperations(intent.getStringExtra("operation"), intent.getExtras());
        }
        switch (mode) {
            case DISASTER:
                SessionPreferences.getInstance(this).setDrStatus(true);
                // A restored session then opens like a new one.
            case TECHiNICIAN_INIT:
                goForeground();
                openSession(intent.getStringExtra("SESSION_HANDLE"), intent.getBundleExtra("APLISTENER_CONNECT_CONFIG"));
                break;
            default:
                // closeHub is also called from onDestroy; it does nothing once hub is null.
                closeHub();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, UiText.PRODUCT_NAME.getText(this),
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_screen_share)
                .setContentTitle(UiText.PRODUCT_NAME.getText(this))
                .build();
        // From API 34 a foreground service type must be given; this service declares data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }
    }

    /** The hub connects off the main thread, because opening waits for the network. */
    private synchronized void openSession(String handle, Bundle connectConfig) {
        // A repeated start reuses the existing hub and only forwards the session again.
        if (hub == null) {
            hub = new AslHub(this);
            hub.listener = this;
            hub.setSessionSink(this);
        }
        // Captured so the thread keeps using this hub even if closeHub clears the field meanwhile.
        final AslHub opening = hub;
        new Thread(() -> opening.forwardToSession(handle, connectConfig), "OpenSession").start();
    }

    private synchronized void closeHub() {
        if (hub != null) {
            hub.close();
            hub = null;
        }
    }

    @Override
    public void onSessionOpened(SessionLayerEvents state) {
        Logger.info("Session opened");
    }

    @Override
    public void onSessionClosed(SessionLayerEvents state) {
        Logger.info("Session closed in state ", state);
        controller.killApp();
    }

    @Override
    public void onToolStateChanged(int moduleId, int ordinal) {
        // The ordinal indexes SessionLayerEvents directly. RemoteControl sessions watch this key
        // to start or stop streaming.
        ConfigCache.setEnum("ToolState:" + moduleId, SessionLayerEvents.values()[ordinal]);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(exitAll);
        closeHub();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
