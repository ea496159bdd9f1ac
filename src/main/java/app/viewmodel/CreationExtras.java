package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extra values a view-model factory gets when it creates a model, by key. */
public abstract class CreationExtras {

    /** A key for one extra value. */
    public interface Key<T> {
    }

    private final Map<Key<?>, Object> map = new LinkedHashMap<>();

    public final Map<Key<?>, Object> getMap() {
        return map;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) map.get(key);
    }

    /** No extras. */
    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
