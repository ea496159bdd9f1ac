package app.packets;

import app.fields.Int64Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Notification-only codec: the request and reply factories both return null, so this id has no
 * request/reply pair.
 */
public class SecondaryCodec extends Codec {

    @Override
    public Notification createNotification() {
        return new SecondaryPayload();
    }

    @Override
    public Request createRequest() {
        return null;
    }

    @Override
    public Reply createReply(Request request) {
        return null;
    }

    public static class SecondaryPayload extends Notification {

        private Int64Value buffer;

        public SecondaryPayload() {
            id = (byte) 78;
            buffer = new Int64Value();
        }

        @Override
        protected byte[] encode() {
            return buffer.getBytes();
        }

        @Override
        protected void decode(byte[] bytes) {
            // Reads exactly the field's own length from offset 0; any trailing bytes are ignored.
            buffer.parse(bytes, 0, buffer.getLength());
        }
    }
}
