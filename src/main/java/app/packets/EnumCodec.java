package app.packets;

import app.fields.ByteValue;
import app.fields.UnicodeStringValue;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * One id, 46, in two forms: EnumRequest as the notification and StringRequest as the request. Each
 * carries a single Unicode string.
 */
public final class EnumCodec extends Codec {

    @Override
    public Notification createNotification() {
        return new EnumRequest();
    }

    @Override
    public Request createRequest() {
        return new StringRequest();
    }

    @Override
    public Reply createReply(Request request) {
        // The cast requires a StringRequest; any other Request subtype throws ClassCastException.
        return new EnumReply((StringRequest) request);
    }

    public final static class EnumReply extends Reply {

        private ByteValue code;

        public EnumReply(StringRequest request) {
            super(request);
            // The code defaults to Rejected (byte 2) until setResponse is called.
            code = new ByteValue(ResponseCode.Rejected.code);
        }

        @Override
        protected byte[] encode() {
            return new byte[]{code.getValue()};
        }

        @Override
        protected void decode(byte[] bytes) {
            // Only byte 0 is read; an empty array throws ArrayIndexOutOfBoundsException.
            code.setValue(bytes[0]);
        }

        public void setResponse(ResponseCode response) {
            if (this.code == null) this.code = new ByteValue();
            this.code.setValue(response.code);
        }

        /**
         * Only the code byte goes on the wire: 1 for Accpeted, 2 for Rejected.
         */
        public enum ResponseCode {
            Accpeted((byte) 1),
            Rejected((byte) 2);

            private byte code;

            ResponseCode(byte code) {
                this.code = code;
            }

        }

    }

    public final static class EnumRequest extends Notification {

        private UnicodeStringValue payload;

        public EnumRequest() {
            payload = new UnicodeStringValue();
            this.id = (byte) 46;
        }

        @Override
        protected byte[] encode() {
            return payload.getBytes();
        }

        @Override
        protected void decode(byte[] bytes) {
            // The whole array, from offset 0 to its length, is the string.
            payload.parse(bytes, 0, bytes.length);
        }
    }

    public final static class StringRequest extends Request {

        private UnicodeStringValue text;

        public StringRequest() {
            text = new UnicodeStringValue();
            this.id = (byte) 46;
        }

        @Override
        protected byte[] encode() {
            return text.getBytes();
        }

        @Override
        protected void decode(byte[] bytes) {
             text.parse(bytes, 0, bytes.length);
        }

        public String getText() {
            return text.getValue();
        }
    }
}
