package callbacks;

/** Receives the result of an asynchronous lookup. */
public interface ResultCallback<T> {
    void onResult(T result);
}
