package app.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.session.SessionPreferences;
import app.tasks.CancellableTask;
import app.tasks.TaskQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide static store of typed values keyed by string. Some setters also write to
 * SessionPreferences, and most setters and removers notify key listeners asynchronously through
 * the TaskQueue.
 */
public class ConfigCache {
    /**
     * This class is responsible for the memory cache management.
     */

    /**
     * Map that holds the key,value pairs for properties of type String.
     */
    private static final ConcurrentMap<String, String> strings = new ConcurrentHashMap<>();

    /**
     * Map that holds the key,value pairs for properties of type byte array.
     */
    private static final ConcurrentMap<String, byte[]> byteValues = new ConcurrentHashMap<>();

    /**
     * Map that holds the key,value pairs for properties of type boolean.
     */
    private static final ConcurrentMap<String, Boolean> booleans = new ConcurrentHashMap<>();

    /**
     * Map that holds the key,value pairs for properties of type integer.
     */
    private static final ConcurrentMap<String, Integer> integers = new ConcurrentHashMap<>();

    /**
     * store the multi types indicating values like client state etc.
     */
    private static final ConcurrentMap<String, Object> objects = new ConcurrentHashMap<>();

    /**
     * store the enums
     */
    private static final ConcurrentMap<String, Enum> enums = new ConcurrentHashMap<>();

    /**
     * List<ChangeListener> instances to be notified of configuration changes
     * irrespective of key name
     */
    private static final List<ChangeListener> globalListeners = new ArrayList<>();

    /**
     * ConcurrentMap<String, List<ChangeListener>> instances of listeners to be
     * notified of changes for each key
     */
    private static final ConcurrentMap<String, List<ChangeListener>> keyListeners = new ConcurrentHashMap<>();

    /**
     * Removes the listener from the given keys, or from all keys when no keys
     * are given. Keys that are not registered are skipped.
     *
     * @return always 1
     */
    public static int unregisterKeys(ChangeListener mChangeListener, List<String> keys) {
        // A null or empty key list removes the listener from every key's list. Both branches
        // return 1.
        synchronized (keyListeners) {
            if (keys == null || keys.size() <= 0) {
                for (List<ChangeListener> value : keyListeners.values()) {
                    // List.remove drops only the first occurrence. A listener that registerKeys
                    // added twice for the same key stays registered once.
                    value.remove(mChangeListener);
                }
                return 1;
            }
            for (String key : keys) {
                if (keyListeners.containsKey(key)) {
                    keyListeners.get(key).remove(mChangeListener);
                }
            }
        }
        return 1;
    }

    /**
     * Stores a non persistent boolean value
     *
     * @param key Key
     * @param val Value
     */
    public static void setBoolean(String key, Boolean val) {
        // The maps are ConcurrentHashMaps, so a null key or a null value throws
        // NullPointerException here and in every other setter.
        booleans.put(key, val);
        // The value is stored before the notification is queued, so a listener reading the cache
        // sees this value unless it was changed again meanwhile.
        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Stores a persistent boolean value
     *
     * @param context Context
     * @param key     Key
     * @param val     Value
     */
    public static void setPersistentBoolean(Context context, String key, Boolean val) {
        booleans.put(key, val);
        SessionPreferences.getInstance(context).setBooleanValue(key, val);
        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Stores a persistent byte array value and, for a positive timeout, schedules
     * the cleanup service after that many milliseconds.
     *
     * @param context     Context
     * @param key         Key
     * @param value       Value
     * @param timOutLimit Delay in milliseconds before cleanup, 0 or less for none
     */
    public static void setBytesWithExpiry(Context context, String key, byte[] value, int timOutLimit) {
        byteValues.put(key, value);
        SessionPreferences.getInstance(context).setBytesValue(key, value);

        // A timeout of 0 or less schedules nothing, so the value stays until it is removed.
        if (timOutLimit > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent cleanupIntent = new Intent("com.vmware.action.cleanup");
            cleanupIntent.setPackage(context.getPackageName());
            // Every call uses the same request code and intent with FLAG_CANCEL_CURRENT. A cleanup
            // scheduled by an earlier call, for any key, is cancelled, and only the latest delay
            // applies. FLAG_IMMUTABLE is required when targeting Android 12 and later.
            PendingIntent cleanupPintent = PendingIntent.getService(context.getApplicationContext(), 0,
                    cleanupIntent, PendingIntent.FLAG_CANCEL_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            // elapsedRealtime keeps counting during sleep. ELAPSED_REALTIME does not wake the
            // device, so a 30000 ms timeout fires no earlier than 30 s later and possibly only
            // after wake-up.
            long triggerTime = SystemClock.elapsedRealtime() + timOutLimit;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, cleanupPintent);
        }

        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Stores a enum value
     *
     * @param key Key
     * @param val Value
     */
    public static void setEnum(String key, Enum val) {
        enums.put(key, val);
        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Stores an integer value
     *
     * @param key Key
     * @param val Value
     */
    public static void setInteger(String key, Integer val) {
        integers.put(key, val);
        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Stores an object for values of type like ClientState etc
     *
     * @param key Key
     * @param val Value
     */
    public static void setObject(String key, Object val) {
        objects.put(key, val);
        notifyListeners(Boolean.TRUE, key);
    }

    /**
     * Listeners are dropped as well, so callers must register again. SessionPreferences is
     * untouched, so persisted values reload on the next getPersistentBoolean or getBytes.
     */
    public static void clearAll() {
        strings.clear();
        booleans.clear();
        objects.clear();
        integers.clear();
        enums.clear();
        byteValues.clear();
        globalListeners.clear();
        keyListeners.clear();
    }

    /**
     * Get a boolean value if present from in-memory cache
     *
     * @param key Key
     * @return Boolean value if present otherwise FALSE
     */
    public static Boolean getBoolean(String key) {
        return booleans.containsKey(key) ? booleans.get(key) : Boolean.FALSE;
    }

    public static Boolean getBooleanOrDefault(String key, Boolean def) {
        return booleans.containsKey(key) ? booleans.get(key) : def;
    }

    /**
     * Return persistent boolean value
     *
     * @param key     Key
     * @param context Context
     * @return cached value if present, otherwise the stored value or the default
     */
    public static Boolean getPersistentBoolean(Context context, String key,
                                               Boolean defaultValue) {
        if (booleans.containsKey(key)) {
            return booleans.get(key);
        }
        // The loaded value, or the default, is cached, so later calls never reach
        // SessionPreferences for this key.
        booleans.put(key,
                SessionPreferences.getInstance(context).getBooleanValue(key,
                        defaultValue));
        return SessionPreferences.getInstance(context).getBooleanValue(key,
                defaultValue);
    }

    /**
     * Get a byte array value from the in-memory cache, loading it from
     * persistent storage when it is not cached yet
     *
     * @param key Key
     * @return byte array  if present otherwise NULL
     */
    public static byte[] getBytes(Context context, String key) {
        // A null from storage is not cached, so an absent key is looked up in storage on every
        // call.
        if (!byteValues.containsKey(key)) {
            byte[] values = SessionPreferences.getInstance(context).getBytesValue(key);
            if (values != null) byteValues.put(key, values);
        }
        return byteValues.containsKey(key) ? byteValues.get(key) : null;
    }


    public static Enum getEnumOrDefault(String key, Enum defValue) {
        return enums.containsKey(key) ? enums.get(key) : defValue;
    }

    /**
     * Get an int value if present. Look up in the in-memory cache only
     *
     * @param key Key
     * @return Integer value if present otherwise -1
     */
    public static Integer getInteger(String key) {
        // A stored -1 is indistinguishable from an absent key. Use getIntegerOrDefault when that
        // matters.
        return integers.containsKey(key) ? integers.get(key) : -1;
    }

    public static Integer getIntegerOrDefault(String key, Integer defValue) {
        return integers.containsKey(key) ? integers.get(key) : defValue;
    }


    /**
     * Get an Object value for multi types like ClientState etc.
     *
     * @param key Key
     * @return Object value if present otherwise null
     */
    public static Object getObject(String key) {
        return objects.containsKey(key) ? objects.get(key) : null;
    }

    public static Object getObjectOrDefault(String key, Object base) {
        return objects.containsKey(key) ? objects.get(key) : base;
    }

    /**
     * Check if any stored enum key starts with the given prefix
     *
     * @param prefix Key prefix
     * @return bool value
     */
    public static boolean hasKeyPrefix(String prefix) {
        // Only enum keys are scanned. Keys in the other maps never match.
        for (String key : enums.keySet()) {
            if (key.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Listener class to be notified of configuration value changes
     */
    public interface ChangeListener {
        /**
         * Notified by calling setter in this class
         */
        void onValueSet(String name);

        void onValueRemoved(String name);
    }

    /**
     * TRUE calls onValueSet and FALSE calls onValueRemoved. Registered keys match by prefix, so a
     * listener on "a" hears "a.b", and every registered key that matches is told. Each listener
     * gets its own queued task, so the order of calls is up to the queue. Global listeners are not
     * notified here.
     */
    private static void notifyListeners(final Boolean enabled, final String key) {
        TaskQueue.getInstance("").submitTask(new CancellableTask() {
            @Override
            public void run() {
                //for key events
                for (String listenerKey : keyListeners.keySet()) {
                    if (key.startsWith(listenerKey)) {
                        // A copy taken under the lock that adds and removes listeners.
                        List<ChangeListener> listeners;
                        synchronized (keyListeners) {
                            listeners = new ArrayList<>(keyListeners.get(listenerKey));
                        }
                        for (final ChangeListener listener : listeners) {
                            TaskQueue.getInstance("").submitTask(new CancellableTask() {
                                @Override
                                public void run() {
                                    if (enabled) listener.onValueSet(key);
                                    else listener.onValueRemoved(key);
                                }

                                @Override
                                public void cancel() {
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void cancel() {
            }
        });
    }


    /**
     * Registers the listener for each of the given keys, creating the key's
     * listener list when it doesn't exist yet
     *
     * @return -1 if no keys are given, 1 otherwise
     */
    public static int registerKeys(ChangeListener mChangeListener,
                                   List<String> keys) {
        // keys must not be null. An empty list registers nothing and returns -1.
        if (keys.size() > 0) {
            for (String key : keys) {
                // The lock makes check-then-create atomic, so two first registrations for one key
                // cannot each create a list and lose one.
                synchronized (keyListeners) {
                    //Allow duplicates
                    if (keyListeners.containsKey(key)) {
                        List<ChangeListener> names = keyListeners.get(key);
                        names.add(mChangeListener);
                    } else {
                        List<ChangeListener> names = new ArrayList<>();
                        names.add(mChangeListener);
                        keyListeners.put(key, names);
                    }
                }
            }
            return 1;
        }
        return -1;
    }

    /**
     * Removes the key from every in-memory map, then notifies as the other removals do.
     */
    public static void remove(String key) {
        strings.remove(key);
        byteValues.remove(key);
        booleans.remove(key);
        integers.remove(key);
        objects.remove(key);
        enums.remove(key);
        notifyListeners(Boolean.FALSE, key);
    }

    public static void removeBoolean(String enumName) {
        booleans.remove(enumName);
        notifyListeners(Boolean.FALSE, enumName);
    }

    public static void removePersistentBoolean(Context context, String enumName) {
        // Listeners are notified only when a cached value existed. The stored preference is
        // removed either way.
        if (booleans.containsKey(enumName)) {
            booleans.remove(enumName);
            notifyListeners(Boolean.FALSE, enumName);
        }
        SessionPreferences.getInstance(context).removeKey(enumName);
    }

    /**
     * No listener notification is sent for byte values.
     */
    public static void removeBytes(Context context, String enumName) {
        byteValues.remove(enumName);
        SessionPreferences.getInstance(context).removeKey(enumName);
    }

    public static void removeInteger(String enumName) {
        integers.remove(enumName);
        notifyListeners(Boolean.FALSE, enumName);
    }

    public static void unregisterGlobal(ChangeListener mChangeListener) {
        globalListeners.remove(mChangeListener);
    }

    public static void removeObject(String enumName) {
        objects.remove(enumName);
        notifyListeners(Boolean.FALSE, enumName);
    }
}
