package app.packets;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.fields.UnicodeStringValue;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Request/reply codec for id 87; the reply is a single flag byte.
 */
public class TypedCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new TypedRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The cast requires a TypedRequest; any other Request subtype throws ClassCastException.
        return new TypedReply((TypedRequest) request);
    }

    public final static class TypedReply extends Reply {

        private byte flag;

        public TypedReply(TypedRequest request) {
            super(request);
            // The reply takes the request's id; flag stays 0 unless the boolean constructor sets
            // it.
            this.id = request.getId();
        }

        public TypedReply(TypedRequest request, boolean flag) {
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
            // Only byte 0 is read; an empty array throws ArrayIndexOutOfBoundsException.
            flag = bytes[0];
        }
    }

    public final static class TypedRequest extends Request {

        private Int32Value header;
        private ByteValue count;
        private UnicodeStringValue body;

        public TypedRequest() {
            this.header = new Int32Value();
            this.count = new ByteValue();
            this.body = new UnicodeStringValue();

            this.id = (byte) 87;
        }

        @Override
        protected byte[] encode() {
            byte[] body = this.body.getBytes();
            // The same layout decode reads: header, count, then the body.
            byte[] result = new byte[header.getLength() + 1 + body.length];

            System.arraycopy(header.getBytes(), 0, result, 0, header.getLength());
            result[header.getLength()] = count.getValue();
            System.arraycopy(body, 0, result, header.getLength() + 1, body.length);

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {

            // Incoming layout is header, then count, then the body, each read at the running
            // offset.
            int offset = 0;

            header.parse(bytes, offset, header.getLength());
            offset += header.getLength();
            count.parse(bytes, offset, count.getLength());
            offset += count.getLength();
            body.parse(bytes, offset, bytes.length - offset);
        }

        public int getCount() {
            return header.getValue();
        }

        public String getLabel() {
            return body.getValue();
        }
    }
}
