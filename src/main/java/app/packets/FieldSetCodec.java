package app.packets;

import app.fields.ByteValue;
import app.fields.UnicodeStringValue;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Request/reply codec for id 68; it has no notification form, so createNotification returns null.
 */
public class FieldSetCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new FieldSetRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The cast requires a FieldSetRequest; any other Request subtype throws ClassCastException
        // here.
        return new FieldSetReply((FieldSetRequest) request);
    }

    public final static class FieldSetReply extends Reply {

        private byte flag;

        public FieldSetReply(FieldSetRequest request) {
            super(request);
            // The reply takes the request's id so the two share an id; flag stays 0 unless the
            // two-argument constructor is used.
            this.id = request.getId();
        }

        public FieldSetReply(FieldSetRequest request, boolean flag) {
            super(request);
            this.id = request.getId();
            this.flag = flag ? (byte) 1 : (byte) 0;
        }

        @Override
        protected byte[] encode() {
            return new byte[]{flag};
        }

        @Override
        protected void decode(byte[] bytes) {
            // Only the first byte is read; an empty array throws ArrayIndexOutOfBoundsException.
            flag = bytes[0];
        }
    }

    public final static class FieldSetRequest extends Request {

        private ByteValue header;
        private UnicodeStringValue body;

        public FieldSetRequest() {
            this.header = new ByteValue();
            this.body = new UnicodeStringValue();

            this.id = (byte) 68;
        }

        @Override
        protected byte[] encode() {
            byte[] body = this.body.getBytes();
            // Layout is one header byte followed by the body bytes, e.g. a 6-byte body gives a
            // 7-byte array.
            byte[] result = new byte[1 + body.length];

            result[0] = header.getValue();
            System.arraycopy(body, 0, result, 1, body.length);

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            header.parse(bytes, 0, 1);
            body.parse(bytes, 1, bytes.length - 1);
        }

        public String getLabel() {
            return body.getValue();
        }
    }
}
