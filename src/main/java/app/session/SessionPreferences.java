/*
 * Keeps one shared instance over a private SharedPreferences file, with typed getters and setters
 * for session state, status flags, chat messages, device settings and keys. Each read falls back
 * to a fixed default when the value is unset. Writes use commit, so they reach storage before the
 * setter returns. A few values also go through ConfigCache: the AP session state is written to
 * both stores, pause enforcement lives only in the cache, and the uninstall flag falls back to a
 * cached carrier setting.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.att.rs.R;

import logging.Logger;
import app.support.ConfigCache;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class SessionPreferences {
    public static String AP_SESSION_STATE_KEY = "AP_SESSION_STATE";
    public static String NO_HANDLE = "No Handle";
    public static String UNINSTALL_SUPPORTED = "uninstall supported";
    private static String attemptKey = "attempt";
    private static String chatMessagesKey = "CHAT_MESSAGES";
    private static String cliDrStatusKey = "CLI_DR_STATUS";
    private static String connectionRoamStatusKey = "CONNECTION_ROAM_STATUS";
    /**
     * Created lazily by getInstance and dropped by clearInstance; the next getInstance then builds
     * a new object over the same file.
     */
    private static SessionPreferences instance = null;
    private static String drStatusKey = "DR_STATUS";
    private static String fileDrStatusKey = "FILE_DR_STATUS";
    private static String rcSessionStateKey = "RC_SESSION_STATE";
    private static String sessionParticipantsKey = "SESSION_PARTICIPANTS";
    private static String sessionPrefName = "SESSION_PREF";
    private Context context;
    private SharedPreferences preferences;

    /**
     * Only the first caller's context opens the file. The stored context is the application
     * context, which is used to look up resource-string keys.
     */
    private SessionPreferences(Context context) {
        this.preferences = context.getSharedPreferences(sessionPrefName, Context.MODE_PRIVATE);
        this.context = context.getApplicationContext();
    }

    public static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public static synchronized SessionPreferences getInstance(Context context) {
        SessionPreferences sessionPreferences;
        // Once an instance exists, the context passed on later calls is ignored. The synchronized
        // method and the inner block both lock the class monitor.
        synchronized (SessionPreferences.class) {
            if (instance == null) {
                instance = new SessionPreferences(context);
            }
            sessionPreferences = instance;
        }
        return sessionPreferences;
    }

    public boolean isManagedEnrollment() {
        // True only for modes 5 and 7; an unset mode reads as -1 and gives false.
        return getEnrollmentMode() == 5 || getEnrollmentMode() == 7;
    }

    public boolean isZebraEventInjectionEnabled() {
        return this.preferences.getBoolean("device.service.zebra.eventinjection", false);
    }

    public void removeKey(String key) {
        // Skips the write when the key is absent.
        if (this.preferences.contains(key)) {
            this.preferences.edit().remove(key).commit();
        }
    }

    public void setStreamingInitiatedMode(boolean enabled) {
        this.preferences.edit().putBoolean("device.streaming.initatedmode", enabled).commit();
    }

    public void setApSessionState(int state) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(AP_SESSION_STATE_KEY, state);
        edit.commit();
        // getApSessionState reads only the preference copy, with a default of 0; the cache copy is
        // set here for readers of ConfigCache.
        ConfigCache.setInteger(AP_SESSION_STATE_KEY, state);
    }

    public void setAttempt(int attempt) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(attemptKey, attempt);
        edit.commit();
    }

    public void setBooleanValue(String key, Boolean value) {
        this.preferences.edit().putBoolean(key, value.booleanValue()).commit();
    }

    public void setBytesValue(String key, byte[] bytes) {
        // ISO-8859-1 maps every byte 0-255 to one character and back, so bytes round-trip exactly:
        // 0xFF becomes character U+00FF and returns as 0xFF.
        this.preferences.edit().putString(key, new String(bytes, StandardCharsets.ISO_8859_1)).commit();
    }

    public void setCliDrStatus(boolean enabled) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(cliDrStatusKey, enabled);
        edit.commit();
    }

    public void setConnectConfig(String config) {
        this.preferences.edit().putString("ConnectConfig", config).commit();
    }

    public void setDrStatus(boolean enabled) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(drStatusKey, enabled);
        edit.commit();
    }

    public void setFileDrStatus(boolean enabled) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(fileDrStatusKey, enabled);
        edit.commit();
    }

    /**
     * The key is the same string as the file name. When it is unset, getSessionHandle returns
     * NO_HANDLE.
     */
    public void setSessionHandle(String value) {
        // Passing null removes the key, so the getter also falls back to NO_HANDLE in that case.
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putString(sessionPrefName, value);
        edit.commit();
    }

    public void setPauseEnforced(boolean enforced) {
        // Stored only in ConfigCache, not in the preference file; isPauseEnforced reads it back
        // with false as the default.
        ConfigCache.setBoolean("PAUSE_ENFORCED", enforced);
    }

    public void setRcSessionState(int state) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(rcSessionStateKey, state);
        edit.commit();
    }

    public void setSessionParticipants(String participants) {
        this.preferences.edit().putString(sessionParticipantsKey, participants).commit();
    }

    public void setUninstallSupported(boolean supported) {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(UNINSTALL_SUPPORTED, supported);
        edit.commit();
    }

    public void addChatMessage(String message) {
        // The set returned by getStringSet must not be modified in place
        Set<String> stringSet = new HashSet<>(this.preferences.getStringSet(chatMessagesKey, new HashSet<>()));
        // Because this is a set, an identical message is kept only once and insertion order is not
        // preserved.
        stringSet.add(message);
        this.preferences.edit().putStringSet(chatMessagesKey, stringSet).commit();
    }

    public void clearChatMessages() {
        if (this.preferences.contains(chatMessagesKey)) {
            this.preferences.edit().remove(chatMessagesKey).commit();
        }
    }

    public void clearConnectConfig() {
        this.preferences.edit().remove("ConnectConfig").commit();
    }

    public int getApSessionState() {
        return this.preferences.getInt(AP_SESSION_STATE_KEY, 0);
    }

    public int getAttempt() {
        // Defaults to 1 when no attempt has been stored.
        return this.preferences.getInt(attemptKey, 1);
    }

    public Boolean getBooleanValue(String key, Boolean defaultValue) {
        return Boolean.valueOf(this.preferences.getBoolean(key, defaultValue.booleanValue()));
    }

    public byte[] getBytesValue(String key) {
        // A missing key returns null rather than an empty array.
        String string = this.preferences.getString(key, (String) null);
        if (string != null) {
            return string.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    public Set<String> getChatMessages() {
        // Returns the stored set itself, so the same no-modify rule applies to callers; a fresh
        // empty set is returned when none is stored.
        return this.preferences.getStringSet(chatMessagesKey, new HashSet());
    }

    public String getConnectConfig() {
        return this.preferences.getString("ConnectConfig", (String) null);
    }

    public int getConnectionRoamStatus() {
        return this.preferences.getInt(connectionRoamStatusKey, 0);
    }

    public boolean getDrStatus() {
        return this.preferences.getBoolean(drStatusKey, false);
    }

    public int getDeviceOwnership() {
        if (!this.preferences.contains("device.ownership")) {
            Logger.debug("There is no device ownership is persisted");
        }
        // Returns -1 when unset, after logging that nothing is stored.
        return this.preferences.getInt("device.ownership", -1);
    }

    public String getElmKey() {
        // The key name comes from a string resource through the application context; returns an
        // empty string when unset.
        return this.preferences.getString(this.context.getString(R.string.key_knox_identifiers_elmkey), "");
    }

    public String getSessionHandle() {
        return this.preferences.getString(sessionPrefName, NO_HANDLE);
    }

    public int getEnrollmentMode() {
        return this.preferences.getInt("device.hub.enrollment.mode", -1);
    }

    public String getKlmKey() {
        return this.preferences.getString(this.context.getString(R.string.key_knox_identifiers_klmkey), "");
    }

    public boolean isPauseEnforced() {
        return ConfigCache.getBooleanOrDefault("PAUSE_ENFORCED", Boolean.FALSE);
    }

    public int getPinSelfSignedCerts() {
        return this.preferences.getInt(this.context.getString(R.string.key_pin_self_signed_certs), 0);
    }

    public int getRcSessionState() {
        // Defaults to 2 when no state is stored.
        return this.preferences.getInt(rcSessionStateKey, 2);
    }

    public String getSessionParticipants() {
        // Returns null when the key is absent, which tells an unset value apart from a stored
        // empty string.
        if (this.preferences.contains(sessionParticipantsKey)) {
            return this.preferences.getString(sessionParticipantsKey, "");
        }
        return null;
    }

    public boolean isStreamingInitiatedMode() {
        return this.preferences.getBoolean("device.streaming.initatedmode", false);
    }

    public boolean isUninstallSupported() {
        // A stored flag wins; otherwise the cached CARRIER_SUPPORT value is used, which itself is
        // false when missing.
        return this.preferences.getBoolean(UNINSTALL_SUPPORTED, ConfigCache.getBooleanOrDefault("CARRIER_SUPPORT", Boolean.FALSE));
    }

    public int getZebraEnabledServices() {
        return this.preferences.getInt("device.service.zerba.enabled_services", 0);
    }

    public String getSelfSignedCertsPublicKeyList() {
        // Returns an empty string when no list is stored; the key comes from a string resource.
        return this.preferences.getString(this.context.getString(R.string.key_self_signed_certs_public_key_list), "");
    }
}
