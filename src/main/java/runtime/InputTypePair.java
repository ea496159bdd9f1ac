package runtime;

/** An event to schedule, and the name of the backend it goes to. */
public interface InputTypePair {
    String getBackend();
}
