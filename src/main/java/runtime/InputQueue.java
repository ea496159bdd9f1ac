package runtime;

/** The inputs that go with an event. */
public interface InputQueue {
}
