/*
 * Confirmation dialog for ending either one tool or the whole session. The TOOLID extra, -1 by
 * default, picks the prompt text in setupButtons and, when Yes is pressed, which disconnect
 * broadcast is sent; with -1, disconnectAll sends all of them and ExitAllTask broadcasts ExitAll a
 * second later. The shown code is stored under end.button.prompt.id while the dialog exists and
 * removed in onDestroy unless Yes was pressed. UserConsent is true only between onResume and
 * onPause.
 */
package com.lannotia.aplistener.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.att.rs.R;

import logging.Logger;

import permissions.BroadcastPermissions;

import app.session.SessionPreferences;

import app.support.AppUtils;
import app.support.ConfigCache;

public class End extends Activity {

    boolean disconnecting = false;
    int toolId = -1;
    /**
     * Set by Yes; onDestroy keeps the stored prompt id only when this is true.
     */
    boolean confirmed = false;

    /**
     * Runs off the UI thread; the one-second sleep places the ExitAll broadcast after the
     * disconnect broadcasts sent just before execute, and an interruption only shortens the wait.
     */
    private class ExitAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Logger.logException(e);
            }
            Intent i = new Intent();
            i.setAction("lannotia.activityIntent.ExitAll");
            i.setPackage(End.this.getPackageName());
            End.this.sendBroadcast(i, BroadcastPermissions.getPermission());
            // Uninstall follows the ExitAll broadcast, and only when session preferences report it
            // supported.
            if (SessionPreferences.getInstance(getApplicationContext()).isUninstallSupported()) {
                AppUtils.getInstance(getApplicationContext()).uninstallIfNeeded();
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("End Activity Created");
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("TOOLID"))
            toolId = getIntent().getIntExtra("TOOLID", -1);
        // Closing system dialogs is sent only below Android 12, where the platform still lets apps
        // send this broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            i.setPackage("com.android.systemui");
            sendBroadcast(i);
        }
        setContentView(R.layout.dialog_layout);
        int code = toolId;
        setupButtons(code);
    }

    /**
     * Only -1 and three specific codes change behaviour; for -32762 the text is end_fm, -32762 is
     * stored, and Yes sends AP_FM_DISCONNECT_BROADCAST, while any other code keeps the generic
     * text, stores nothing, and Yes only closes the dialog.
     */
    private void setupButtons(final int code) {
        int resId = R.string.disconnect_session_text;
        if (code != -1) {
            switch (code) {
                case -32767:
                    resId = R.string.end_rc;
                    ConfigCache.setInteger("end.button.prompt.id", code);
                    break;
                case -32762:
                    resId = R.string.end_fm;
                    ConfigCache.setInteger("end.button.prompt.id", code);
                    break;
                case -32761:
                    resId = R.string.end_cli;
                    ConfigCache.setInteger("end.button.prompt.id", code);
                    break;
                default:
                    break;
            }
        } else {
            // 0 marks the full-session prompt, distinct from every tool code.
            ConfigCache.setInteger("end.button.prompt.id", 0);
        }
        ((TextView) findViewById(R.id.dialog_text)).setText(resId);
        (findViewById(R.id.buttonYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked before finish so onDestroy sees it and leaves the prompt id in place.
                confirmed = true;
                Intent intent;
                if (code == -1) {
                    disconnectAll();
                } else {
                    switch (code) {
                        case -32767:
                            intent = new Intent();
                            intent.setAction("lannotia.remotecontrolcomm");
                            intent.putExtra("operation", "disconnect");
                            intent.setPackage(End.this.getPackageName());
                            End.this.sendBroadcast(intent, BroadcastPermissions.getPermission());
                            break;
                        case -32762:
                            intent = new Intent();
                            intent.setAction("lannotia.AP_FM_DISCONNECT_BROADCAST");
                            intent.setPackage(End.this.getPackageName());
                            End.this.sendBroadcast(intent, BroadcastPermissions.getPermission());
                            break;
                        case -32761:
                            intent = new Intent();
                            intent.setAction("ap_cli_disconnect_broadcast");
                            intent.setPackage(End.this.getPackageName());
                            End.this.sendBroadcast(intent, BroadcastPermissions.getPermission());
                            break;
                        default:
                            break;
                    }
                }
                finish();
            }
        });
        (findViewById(R.id.buttonNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Copies the original extras into the new intent; getIntent and the buttons set up in
        // onCreate are not changed, so the dialog keeps its first code.
        intent.putExtras(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!confirmed) {
            ConfigCache.removeInteger("end.button.prompt.id");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without reaching the superclass, so the superclass's Back handling
        // never runs for this dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigCache.setBoolean("UserConsent", Boolean.TRUE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConfigCache.setBoolean("UserConsent", Boolean.FALSE);
    }

    /**
     * When SESSION_SUSPENDED is set, an extra end broadcast goes first; then
     * AP_FM_DISCONNECT_BROADCAST, remotecontrolcomm with operation disconnect,
     * ap_cli_disconnect_broadcast and ap_auth_decline_disconnect_broadcast go out in that order,
     * each limited to this package and permission, before ExitAllTask starts.
     */
    private void disconnectAll() {
        if (ConfigCache.getBoolean("SESSION_SUSPENDED")) {
            Intent intent = new Intent();
            intent.setAction("ap_dr_end_disconnect_broadcast");
            intent.setPackage(getPackageName());
            sendBroadcast(intent, BroadcastPermissions.getPermission());
        }
        disconnecting = true;
        Logger.debug("Disconnecting RC");
        Intent intent = new Intent();
        intent.setAction("lannotia.AP_FM_DISCONNECT_BROADCAST");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, BroadcastPermissions.getPermission());
        intent = new Intent();
        intent.setAction("lannotia.remotecontrolcomm");
        intent.putExtra("operation", "disconnect");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, BroadcastPermissions.getPermission());

        intent = new Intent();
        intent.setAction("ap_cli_disconnect_broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, BroadcastPermissions.getPermission());
        intent = new Intent();
        intent.setAction("ap_auth_decline_disconnect_broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent, BroadcastPermissions.getPermission());
        new ExitAllTask().execute();
    }
}
