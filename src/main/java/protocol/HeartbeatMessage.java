/*
 * The keep-alive codec only ever creates a Heartbeat notification, whose body encodes to null and
 * which ignores any bytes on decode. It has no requests or replies, so both of those factories
 * return null.
 */
package protocol;

import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/** Id 0: a one-way keep-alive with an empty body. */
public class HeartbeatMessage extends Codec {

    @Override
    public Notification createNotification() {
        return new Heartbeat();
    }

    @Override
    public Request createRequest() {
        return null;
    }

    @Override
    public Reply createReply(Request request) {
        return null;
    }

    public static final class Heartbeat extends Notification {

        @Override
        protected byte[] encode() {
            return null;
        }

        @Override
        protected void decode(byte[] body) {
        }
    }
}
