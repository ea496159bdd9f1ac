package app.packets;

import app.fields.ByteValue;
import app.fields.Int32Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * Codec for id 10. Request and reply share one layout: a kind byte followed by an Int32 size.
 */
public final class ShortCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return new ShortRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The request argument is not used; the reply is built with a null request.
        return new ShortReply();
    }

    public final static class ShortReply extends Reply {

        private ByteValue kind;
        private Int32Value size;

        protected ShortReply() {
            super(null);
            this.kind = new ByteValue();
            this.size = new Int32Value();
        }

        public ShortReply(Request request) {
            super(request);

            this.kind = new ByteValue();
            this.size = new Int32Value();
        }

        @Override
        protected byte[] encode() {
            byte[] result = new byte[kind.getLength() + size.getLength()];

            // size starts right after kind, at kind's length. decode reads the same offsets, so
            // both methods must change together.
            System.arraycopy(kind.getBytes(), 0, result, 0, kind.getLength());
            System.arraycopy(size.getBytes(), 0, result, kind.getLength(), size.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            kind.parse(bytes, 0, kind.getLength());
            size.parse(bytes, kind.getLength(), size.getLength());
        }

        public void setFlag(byte flag) {
            // The flag is stored in the kind byte.
            kind.setValue(flag);
        }

    }

    public final static class ShortRequest extends Request {

        private ByteValue kind;
        private Int32Value size;

        public ShortRequest() {
            this.id = (byte) 10;

            this.kind = new ByteValue();
            this.size = new Int32Value();

            // kind defaults to 1 until decode or a caller overwrites it.
            kind.setValue((byte) 1);
        }

        @Override
        protected byte[] encode() {
            byte[] result = new byte[kind.getLength() + size.getLength()];

            System.arraycopy(kind.getBytes(), 0, result, 0, kind.getLength());
            System.arraycopy(size.getBytes(), 0, result, kind.getLength(), size.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Null input keeps the default kind of 1 and the current size.
            if(bytes != null) {
                kind.parse(bytes, 0, kind.getLength());
                size.parse(bytes, kind.getLength(), size.getLength());
            }
        }

        public int getSize() {
            return size.getValue();
        }

        public byte getKind() {
            return kind.getValue();
        }
    }
}
