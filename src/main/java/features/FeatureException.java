package features;

/** Thrown for a feature id that names no feature. */
public class FeatureException extends Exception {
    public FeatureException(String s) {
        super(s);
    }
}
