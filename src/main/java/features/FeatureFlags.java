package features;

/**
 * The features a tool can offer. Each has an id (its position) and a bit; a feature set is the
 * OR of the bits.
 */
public enum FeatureFlags {
    FM,
    WB,
    AS,
    RC,
    XRC,
    RV,
    RS,
    SR,
    SS;

    public int getId() {
        return ordinal();
    }

    public int getBit() {
        return 1 << ordinal();
    }

    public static FeatureFlags fromId(int id) throws FeatureException {
        if (id < 0 || id >= values().length) {
            throw new FeatureException("Unknown feature id " + id);
        }
        return values()[id];
    }
}
