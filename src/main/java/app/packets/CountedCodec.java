package app.packets;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 0: the request carries one Int32, and the reply carries a count byte followed by an
 * Int32.
 */
public final class CountedCodec extends Codec {
    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new CountedRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The request argument is not used; the reply is built with a null request.
        return new CountedReply();
    }

    public final static class CountedReply extends Reply {

        private ByteValue count;
        private Int32Value value;

        protected CountedReply() {
            super(null);
            this.count = new ByteValue();
            this.value = new Int32Value();
        }

        public CountedReply(Request request) {
            super(request);
            this.count = new ByteValue();
            this.value = new Int32Value();
        }

        @Override
        protected byte[] encode() {
            byte[] results = new byte[count.getLength() + value.getLength()];

            System.arraycopy(count.getBytes(), 0, results, 0, count.getLength());
            // value is placed right after count, at count's length; decode reads it from the same
            // offset.
            System.arraycopy(value.getBytes(), 0, results, 0 + count.getLength(), value.getLength());

            return results;
        }

        @Override
        protected void decode(byte[] bytes) {
            count.parse(bytes, 0, 0);
            value.parse(bytes, 0 + count.getLength(), value.getLength());
        }

        public int getValue() {
            return value.getValue();
        }

        public void setValue(int value) {
            this.value.setValue(value);
        }

        public void setCount(byte count) {
            this.count.setValue(count);
        }
    }

    public final static class CountedRequest extends Request {

        private Int32Value value;

        public CountedRequest() {
            this.value = new Int32Value();
            // This request uses id 0.
            this.id = (byte) 0;
        }

        @Override
        protected byte[] encode() {

            byte[] results = new byte[value.getLength()];
            System.arraycopy(value.getBytes(), 0, results, 0, value.getLength());
            return results;
        }

        @Override
        protected void decode(byte[] bytes) {

            // Null input leaves value unchanged; otherwise exactly the Int32 length is read from
            // offset 0.
            if(bytes != null) {
                value.parse(bytes, 0, value.getLength());
            }
        }

        public int getValue() {
            return value.getValue();
        }
    }
}
