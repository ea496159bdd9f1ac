/*
 * Holds key mappings parsed from JSON and tracks modifier and repeat state for key events.
 * fromJson fills the per-instance keyMap from the named entries, and getKeycode and getScancode
 * read it, returning 0 for unknown keys. applyMetaKey updates a meta-state bit mask kept in static
 * fields, so that state is shared by all instances. recordKeyPress stores a press time that
 * takeTimestamp later removes, resetting the per-instance repeat counters.
 */
package app.input;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public final class KeyMappings {
    /**
     * The bit flag each listed virtual key contributes to metaState.
     */
    private static HashMap<Integer, Integer> keyFlagsOn = new HashMap<>();
    /**
     * Keys whose flag is latched: the stored value flips between 0 and 1 on each action 0 event.
     */
    private static HashMap<Integer, Integer> keyFlagsToggle = new HashMap<>();
    private static int metaState = 0;

    /**
     * Filled by Gson from the JSON "mapping" object and keyed by entry name; fromJson copies each
     * key into its entry's name.
     */
    @SerializedName("mapping")
    private HashMap<String, MappingEntry> mappingsByName = new HashMap<>();
    /**
     * Indexed by each entry's virtualkey. If two entries share a virtualkey, the one iterated last
     * wins.
     */
    private final ConcurrentHashMap<Integer, MappingEntry> keyMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, Long> timestamps = new ConcurrentHashMap<>();
    private int repeatCount = 0;
    private int lastKey = 0;

    private KeyMappings() { }

    public static final class MappingEntry {
        @SerializedName("virtualkey") int virtualkey;
        @SerializedName("scancode") int scancode;
        @SerializedName("keycode") int keycode;
        String name;
    }

    static {
        keyFlagsOn.put(59, 65);
        keyFlagsOn.put(60, 129);
        keyFlagsOn.put(57, 18);
        keyFlagsOn.put(58, 34);
        keyFlagsOn.put(113, 12288);
        keyFlagsOn.put(114, 20480);
        keyFlagsOn.put(115, 1048576);
        keyFlagsOn.put(143, 2097152);
        keyFlagsOn.put(116, 4194304);

        keyFlagsToggle.put(115, 0);
        keyFlagsToggle.put(143, 0);
        keyFlagsToggle.put(116, 0);
    }

    public static KeyMappings fromJson(String json) {
        KeyMappings mappings = new Gson().fromJson(json, KeyMappings.class);

        // A null result or an empty mapping leaves keyMap empty, so every lookup returns 0.
        if (mappings != null && mappings.mappingsByName != null && mappings.mappingsByName.size() > 0) {
            for (Map.Entry<String, MappingEntry> entry : mappings.mappingsByName.entrySet()) {
                MappingEntry value = entry.getValue();
                value.name = entry.getKey();
                mappings.keyMap.put(value.virtualkey, value);
            }
        }

        return mappings;
    }

    public long takeTimestamp(int virtualKey, long timestamp) {
        // A stored press time is removed and returned, and the repeat tracking is reset. Without
        // one, the caller's timestamp comes back unchanged.
        if (timestamps.containsKey(virtualKey)) {
            repeatCount = 0;
            lastKey = 0;
            return timestamps.remove(virtualKey);
        }

        return timestamp;
    }

    public int getKeycode(int virtualKey) {
        if (keyMap.containsKey(virtualKey))
            return keyMap.get(virtualKey).keycode;

        return 0;
    }

    public int getScancode(int virtualKey) {
        if (keyMap.containsKey(virtualKey))
            return keyMap.get(virtualKey).scancode;

        return 0;
    }

    /**
     * For latched keys, action 0 flips the latch, and action 1 ORs the flag in when latched or
     * XORs it otherwise. Held keys set their flag on action 0 and clear it on action 1. Example:
     * key 59 with action 0 sets bit 65 and returns the new mask.
     */
    public int applyMetaKey(int virtualKey, int actionCode) {
        int oldMetaState = metaState;
        if (keyFlagsToggle.containsKey(virtualKey)) {
            if (actionCode == 0) {
                keyFlagsToggle.put(virtualKey, keyFlagsToggle.get(virtualKey) != 0 ? 0 : 1);
            } else if (actionCode == 1) {
                if (keyFlagsToggle.get(virtualKey) == 1)
                    metaState |= keyFlagsOn.get(virtualKey);
                else
                    metaState ^= keyFlagsOn.get(virtualKey);
            }
        } else if (keyFlagsOn.containsKey(virtualKey)) {
            int flag = keyFlagsOn.get(virtualKey);
            if (actionCode == 0) {
                metaState |= flag;
            } else if (actionCode == 1) {
                // The flag is cleared only if all of its bits are still set in metaState.
                if ((metaState & flag) == flag) {
                    metaState ^= flag;
                }
            }
            return metaState;
        }

        // toggled keys report the state from before this event
        return oldMetaState;
    }

    /**
     * Stores the press time and counts consecutive presses of the same key. Pressing key 30 three
     * times returns 0, 1 and 2; pressing any other key starts again at 0.
     */
    public int recordKeyPress(int virtualKey, long timeStamp) {
        this.timestamps.put(virtualKey, timeStamp);
        if (this.lastKey == virtualKey)
            this.repeatCount++;
        else {
            this.repeatCount = 0;
            this.lastKey = virtualKey;
        }

        return this.repeatCount;
    }
}
