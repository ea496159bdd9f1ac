package sink;

/** Where the hub reports to its host service. */
public interface SessionSink {

    /** A tool's state changed; the ordinal is one of SessionLayerEvents. */
    void onToolStateChanged(int moduleId, int ordinal);
}
