package app.packets;

import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.Int32Value;
import logging.Logger;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 59; the request and the reply both carry id 59.
 */
public class TripleCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new TripleRequest();
    }

    @Override
    public Reply createReply(Request request) {
        return new TripleReply(request);
    }

    /**
     * Layout is a byte, then a byte array, then an Int32, each at the running offset.
     */
    public final static class TripleReply extends Reply {

        public ByteValue first;
        public ByteArrayValue second;
        private Int32Value third;

        public TripleReply(Request request) {
            super(request);
            this.first = new ByteValue();
            this.second = new ByteArrayValue();
            this.third = new Int32Value();

            // The reply sets id 59 itself instead of copying it from the request.
            this.id = (byte) 59;
        }

        @Override
        protected byte[] encode() {
            byte[] result = new byte[first.getLength() + second.getLength() + third.getLength()];

            System.arraycopy(first.getBytes(), 0, result, 0, first.getLength());
            System.arraycopy(second.getBytes(), 0, result, first.getLength(), second.getLength());
            System.arraycopy(third.getBytes(), 0, result, first.getLength() + second.getLength(), third.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {

            // Null input leaves all three fields unchanged.
            if(bytes != null) {
                first.parse(bytes, 0, first.getLength());
                second.parse(bytes, first.getLength(), second.getLength());
                third.parse(bytes, first.getLength() + second.getLength(), third.getLength());
            }

        }
    }

    /**
     * Layout is two bytes, then an Int32, in this order.
     */
    public final static class TripleRequest extends Request {



        public ByteValue first;
        public ByteValue second;
        private Int32Value third;

        public TripleRequest() {
            this.id = (byte) 59;
            this.first = new ByteValue();
            this.second = new ByteValue();
            this.third = new Int32Value();
        }

        @Override
        protected byte[] encode() {

            byte[] result = new byte[first.getLength() + second.getLength() + third.getLength()];
            System.arraycopy(first.getBytes(), 0, result, 0, first.getLength());
            System.arraycopy(second.getBytes(), 0, result, first.getLength(), second.getLength());
            System.arraycopy(third.getBytes(), 0, result, first.getLength() + second.getLength(), third.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {

            // Null input leaves the fields unchanged. Exceptions are logged and swallowed, so a
            // failure part-way leaves the fields partly updated.
            if(bytes != null) {
                try {
                    // first pass over the buffer, then the fields are parsed again at their fixed lengths
                    this.first.parse(bytes, 0, bytes.length);
                    this.second.parse(bytes, first.getLength(), 0);

                    first.parse(bytes, 0, first.getLength());
                    second.parse(bytes, first.getLength(), second.getLength());
                    // third starts after the combined lengths of first and second.
                    third.parse(bytes, first.getLength() + second.getLength(), third.getLength());
                } catch (Exception exception) {
                    Logger.log(exception);
                }
            }
        }
    }
}
