package messaging;

/** A message body that travels as JSON inside a signal parameter. */
public interface MessagePayload {
    String serialize();
}
