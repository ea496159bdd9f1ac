package app.packets;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 12. Request and reply share one layout: one byte followed by an Int32.
 */
public final class ParityCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new ParityRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The request argument is not used; the reply is built with a null request.
        return new ParityReply();
    }

    public final static class ParityReply extends Reply {

        private ByteValue count;
        private Int32Value value;

        protected ParityReply() {
            super(null);
            this.count = new ByteValue();
            this.value = new Int32Value();
        }

        public ParityReply(Request request) {
            super(request);
            this.count = new ByteValue();
            this.value = new Int32Value();
        }

        @Override
        protected byte[] encode() {
            byte[] results = new byte[count.getLength() + value.getLength()];

            System.arraycopy(count.getBytes(), 0, results, 0, count.getLength());
            // value starts at count's length, the same offset decode reads.
            System.arraycopy(value.getBytes(), 0, results, count.getLength(), value.getLength());

            return results;
        }

        @Override
        protected void decode(byte[] bytes) {
            count.parse(bytes, 0, count.getLength());
            value.parse(bytes, count.getLength(), value.getLength());
        }

        public void setFlag(byte flag) {
            // The flag is stored in the count byte.
            count.setValue(flag);
        }
    }

    public final static class ParityRequest extends Request {

        private ByteValue count;
        private Int32Value value;

        public ParityRequest() {
            this.count = new ByteValue();
            this.value = new Int32Value();
            this.id = (byte) 12;
        }

        @Override
        protected byte[] encode() {

            byte[] results = new byte[count.getLength() + value.getLength()];
            System.arraycopy(count.getBytes(), 0, results, 0, count.getLength());
            System.arraycopy(value.getBytes(), 0, results, count.getLength(), value.getLength());
            return results;
        }

        @Override
        protected void decode(byte[] bytes) {

            // Null input leaves both fields unchanged.
            if(bytes != null) {
                count.parse(bytes, 0, count.getLength());
                value.parse(bytes, count.getLength(), value.getLength());
            }
        }

        public int getCount() {
            return value.getValue();
        }

        public int getKind() {
            return count.getValue();
        }
    }
}
