package sync;

/** A value one thread sets and another waits for. */
public class ResultHolder<T> {

    private T value;

    public synchronized T get() {
        return value;
    }

    public synchronized void set(T value) {
        this.value = value;
        notifyAll();
    }
}
