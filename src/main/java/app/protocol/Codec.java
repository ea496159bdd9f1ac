package app.protocol;

/**
 * Creates the messages of one type id, as registered in a ClassRegistry. A form this id doesn't
 * have gives null.
 */
public abstract class Codec {

    public abstract Notification createNotification();

    public abstract Request createRequest();

    public abstract Reply createReply(Request request);
}
