package backends;

/** The backends by name; null for a name that has none. */
public interface TransportRegistry {
    TransportBackend get(String name);
}
