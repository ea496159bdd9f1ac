package app.packets;

import app.fields.ByteValue;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 37: the request is empty, and the reply is one byte.
 */
public final class FlagCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new FlagRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The reply keeps the request that it answers.
        return new FlagReply((FlagRequest) request);
    }

    public final static class FlagReply extends Reply {

        public ByteValue enabled;

        protected FlagReply() {
            super(null);
            enabled = new ByteValue();
        }

        public FlagReply(FlagRequest request) {
            super(request);
            enabled = new ByteValue();
        }

        @Override
        protected byte[] encode() {
            return enabled.getBytes();
        }

        @Override
        protected void decode(byte[] bytes) {
            // Reads one byte at offset 0.
            enabled.parse(bytes, 0, 1);
        }

        // stores 0 when enabled and 1 when disabled
        public void setEnabled(boolean b) {
            enabled.setValue(!b ? (byte) 1 : (byte) 0);
        }
    }

    public final static class FlagRequest extends Request {

        public FlagRequest() {
            this.id = (byte) 37;
        }

        @Override
        protected byte[] encode() {
            // There is no request payload: encode returns null and decode ignores its input.
            return null;
        }

        @Override
        protected void decode(byte[] bytes) {

        }

        /** The request as framed on the wire, so that its reply can be built later. */
        public byte[] getRequest() {
            return getBytes();
        }
    }
}
