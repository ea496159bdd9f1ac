package app.packets;

import app.fields.UInt16Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;
import values.ShortValue;

/**
 * Codec for id 11: the request has no payload, and the reply carries two UInt16 values.
 */
public final class SizedCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new SizedRequest();
    }

    @Override
    public Reply createReply(Request ignora) {
        // The request argument is not used; the reply comes from the protected constructor, which
        // passes null to Reply.
        return new SizedReply();
    }

    public final static class SizedReply extends Reply {

        private UInt16Value low, high;

        protected SizedReply() {
            super(null);
            this.low = new UInt16Value();
            this.high = new UInt16Value();
        }

        public SizedReply(Request request) {
            super(request);
            this.low = new UInt16Value();
            this.high = new UInt16Value();
        }

        @Override
        protected byte[] encode() {
            // one spare byte is left at the end of the buffer
            int length = low.getLength() + high.getLength() + 1;
            byte[] result = new byte[length];
            System.arraycopy(low.getBytes(), 0, result, 0, low.getLength());
            // high goes to fixed offset 2, the same offset decode reads, so low must occupy
            // exactly two bytes.
            System.arraycopy(high.getBytes(), 0, result, 2, high.getLength());
            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Two bytes are read at offsets 0 and 2; the spare byte that encode appends is never
            // read.
            low.parse(bytes, 0, 2);
            high.parse(bytes, 2, 2);
        }

        public void setHigh(int parseInt) {
            high.setValue(new ShortValue(parseInt));
        }

        public void setLow(int parseInt) {
            low.setValue(new ShortValue(parseInt));
        }



    }

    public final static class SizedRequest extends Request {

        public SizedRequest() {
            this.id = (byte) 11;
        }

        @Override
        protected byte[] encode() {
            // This request has no payload: encode returns null and decode ignores its input.
            return null;
        }

        @Override
        protected void decode(byte[] bytes) {

        }
    }
}
