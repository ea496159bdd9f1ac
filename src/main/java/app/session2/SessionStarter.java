/*
 * Starts the listener service for a remote session, either to resume one saved in
 * SessionPreferences or to begin a new one. startSessionIfNeeded reads the stored handle and
 * connect config and starts the service in DISASTER mode. startSession checks the handle against
 * the stored one and, in SETUP or SUSPEND state, against the enrollment; it then saves the config
 * as JSON and starts the service in TECHiNICIAN_INIT mode. Both paths end in startListenerService,
 * which stores the handle and reports whether the start call returned a component.
 */
package app.session2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lannotia.aplistener.ApListener;
import com.google.gson.Gson;

import app.config.ConnectConfig;
import app.enrollment.Enrollment;
import app.identity.IdentifierException;
import logging.Logger;
import enrollment.EnrollmentManager;
import app.session.SessionPreferences;
import session.SessionLayerEvents;
import app.support.ConfigCache;
import app.support.StringUtils;

public class SessionStarter {
    Context context;

    public SessionStarter(Context context) {
        this.context = context;
    }

    private synchronized boolean startListenerService(boolean disaster,String handle,Bundle connectConfig){
        // The handle is saved before the start attempt, so it stays stored even when the start
        // fails.
        SessionPreferences.getInstance(context).setSessionHandle(handle);
        Intent intent = new Intent();
        intent.setClass(context, ApListener.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("APLISTENER_MODE", disaster ? ApListener.ListenerMode.DISASTER.ordinal() : ApListener.ListenerMode.TECHiNICIAN_INIT.ordinal());
        intent.putExtra("SESSION_HANDLE", handle);

        if(connectConfig != null)
            intent.putExtra("APLISTENER_CONNECT_CONFIG", connectConfig);

        ComponentName cname;
        // From Android O onward the service is started as a foreground service; older versions use
        // startService.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            cname = context.startForegroundService(intent);
        else
            cname = context.startService(intent);

        // A null component name means the service could not be found, and false is returned.
        if(cname != null){
            return true;
        }
        return false;
    }

    public boolean startSessionIfNeeded(){
        String handle = SessionPreferences.getInstance(context).getSessionHandle();
        // The NO_HANDLE value, compared without regard to case, means no session was saved.
        if (handle.compareToIgnoreCase(SessionPreferences.NO_HANDLE) == 0)
            return false;

        String configJson = SessionPreferences.getInstance(context).getConnectConfig();
        Bundle connectConfig = null;
        if(configJson != null){
            Gson gson = new Gson();
            ConnectConfig config = gson.fromJson(configJson,ConnectConfig.class);
            // If Gson yields no config, connectConfig stays null and no config extra is sent.
            if(config != null) {
                connectConfig = config.toBundle();
            }
        }

        return startListenerService(true,handle,connectConfig);
    }

    public synchronized boolean startSession(String handle, ConnectConfig config){
        String sessHandle = SessionPreferences.getInstance(context).getSessionHandle();
        SessionLayerEvents state = SessionLayerEvents.fromValue(getToolState());
        // A handle equal to the saved one, ignoring case, is refused without starting anything.
        if(handle.compareToIgnoreCase(sessHandle) == 0){
            Logger.logWarning("Possible fake/duplicate handle. Ignoring");
            return false;
        }else if(state == SessionLayerEvents.SETUP || state == SessionLayerEvents.SUSPEND){
            final Enrollment enrollment = Enrollment.getEnrollment(context);
            if(enrollment == null) {
                Logger.logWarning("fake sessionHandle. Not enrolled device");
                return false;
            }
            try {
                String existingSession = EnrollmentManager.getInstance(context).getSessionHandle(enrollment);
                // Refuses when the enrollment has no session handle on record.
                if (!StringUtils.isNotEmpty(existingSession)) {
                    Logger.logWarning("Possible fake handle.ignoring");
                    return false;
                }
            }catch (IdentifierException e){
                Logger.logWarning("Enrollment is invalid one. Ignoring the session now.");
                return false;
            }
        }

        Bundle connectConfig = null;
        if(config != null) {
            connectConfig = config.toBundle();
            Gson gson = new Gson();
            // The config goes to a Bundle and back, so the saved JSON reflects the Bundle's
            // timeout; startSessionIfNeeded later reads this JSON.
            String configJson = gson.toJson(ConnectConfig.fromBundle(connectConfig,connectConfig.getInt("timeout")));
            SessionPreferences.getInstance(context).setConnectConfig(configJson);
        }

        return startListenerService(false,handle,connectConfig);
    }

    public int getToolState(){
        return SessionPreferences.getInstance(context).getApSessionState();
    }

    /**
     * Returns IDLE when the stored state equals IDLE's ordinal or when there is no ToolState entry
     * for this session id.
     */
    public SessionLayerEvents lookupToolState(int sessionId){
        if(getToolState() == SessionLayerEvents.IDLE.ordinal())
            return SessionLayerEvents.IDLE;
        else if(ConfigCache.hasKeyPrefix("ToolState:" + sessionId))
            return (SessionLayerEvents) ConfigCache.getEnumOrDefault("ToolState:" + sessionId, SessionLayerEvents.IDLE);
        else
            return SessionLayerEvents.IDLE;
    }
}
