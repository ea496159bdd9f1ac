package app.packets;

import app.fields.ByteValue;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import app.fields.UnicodeStringValue;
import logging.Logger;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 65 with both a request and a reply; there is no notification.
 */
public class PostCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new PostRequest();
    }

    @Override
    public Reply createReply(Request request) {
        return new PostReply(request);
    }

    public final static class PostReply extends Reply {

        private UnicodeStringValue first;
        private ByteValue second;
        private RawBytesValue third;

        public PostReply(Request request) {
            super(request);
            this.id = (byte) 65;
            this.first = new UnicodeStringValue();
            this.second = new ByteValue();
            this.third = new RawBytesValue();
        }

        @Override
        protected byte[] encode() {
            // Only one of first or third is written after the marker byte, so the array is the
            // marker length plus that one field's length.
            byte[] result;
            // a non-zero marker byte is followed by raw bytes, otherwise by a string
            if(second.getValue() != 0) {
                result = new byte[second.getLength() + third.getLength()];

                System.arraycopy(second.getBytes(), 0, result, 0, second.getLength());
                System.arraycopy(third.getBytes(), 0, result, second.getLength(), third.getLength());
            } else {
                result = new byte[second.getLength() + first.getLength()];

                System.arraycopy(second.getBytes(), 0, result, 0, second.getLength());
                System.arraycopy(first.getBytes(), 0, result, second.getLength(), first.getLength());
            }
            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // The marker byte is read first because its value picks which field reads the rest;
            // either field starts right after the marker.
            second.parse(bytes, 0, 0);
            if(second.getValue() != 0) third.parse(bytes, second.getLength(), 0);
            else first.parse(bytes, second.getLength(), 0);
        }

    }

    /**
     * Four UInt16 fields sent back to back in declaration order: alpha, beta, gamma, delta.
     */
    public final static class PostRequest extends Request {

        public UInt16Value alpha;
        public UInt16Value beta;
        public UInt16Value gamma;
        public UInt16Value delta;


        public PostRequest() {
            this.alpha = new UInt16Value();
            this.beta = new UInt16Value();
            this.gamma = new UInt16Value();
            this.delta = new UInt16Value();
            this.id = (byte) 65;
        }

        @Override
        protected byte[] encode() {
            int length = alpha.getLength() + beta.getLength() + gamma.getLength() + delta.getLength();
            byte[] result = new byte[length];

            // Each field is copied at the running offset, so this order must match the offsets
            // used in decode.
            int offset = 0;
            System.arraycopy(alpha.getBytes(), 0, result, offset, alpha.getLength());
            offset += alpha.getLength();
            System.arraycopy(beta.getBytes(), 0, result, offset, beta.getLength());
            offset += beta.getLength();
            System.arraycopy(gamma.getBytes(), 0, result, offset, gamma.getLength());
            offset += gamma.getLength();
            System.arraycopy(delta.getBytes(), 0, result, offset, delta.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Null input leaves all fields unchanged. A parse failure is logged and swallowed, so
            // fields parsed before it hold new values and the later ones keep their old values.
            if(bytes != null) {
                try {
                    alpha.parse(bytes, 0, bytes.length);
                    beta.parse(bytes, alpha.getLength(), 0);
                    gamma.parse(bytes, alpha.getLength() + beta.getLength(), 0);
                    delta.parse(bytes, alpha.getLength() + beta.getLength() + gamma.getLength(), 0);
                } catch (Exception exception) {
                    Logger.log(exception);
                }
            }
        }
    }
}
