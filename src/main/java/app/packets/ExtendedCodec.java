package app.packets;

import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.UInt16Value;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;
import values.ShortValue;

/**
 * Notification-only codec; the notification type is ExtendedRequest with id 18.
 */
public final class ExtendedCodec extends Codec {

    @Override
    public Notification createNotification() {
        return new ExtendedRequest();
    }

    @Override
    public Request createRequest() {
        return null;
    }

    @Override
    public Reply createReply(Request request) {
        return null;
    }

    public static final class ExtendedRequest extends Notification {

        private byte header;
        private ByteValue first;
        private UInt16Value second;
        private UInt16Value third;
        private UInt16Value fourth;
        private UInt16Value fifth;
        private ByteArrayValue sixth;
        private ByteArrayValue tail;


        public ExtendedRequest() {
            first = new ByteValue();
            second = new UInt16Value();
            third = new UInt16Value();
            fourth = new UInt16Value();
            fifth = new UInt16Value();
            sixth = new ByteArrayValue();
            tail = new ByteArrayValue();
            // header is a plain byte rather than a field object, so encode and decode read and
            // write it directly; it defaults to 0.
            this.header = 0;
            this.id = (byte) 18;
        }

        public void setThird(int third) {
            this.third.setValue(new ShortValue(third));
        }

        public void setSecond(int second) {
            this.second.setValue(new ShortValue(second));
        }

        @Override
        protected byte[] encode() {

            // 10 bytes of fixed header precede the two variable-length parts
            final int arraySize = sixth.getLength() + 10 + tail.getLength();

            // In decode's layout the 10 bytes are the header at 0, first at 1, and 2-byte fields
            // at 2, 4, 6 and 8. For example, a 3-byte sixth and a 5-byte tail give 18 bytes.
            byte[] result = new byte[arraySize];

            result[0] = header;

            int offset = 1;
            System.arraycopy(first.getBytes(), 0, result, offset, first.getLength());
            offset+=first.getLength();
            System.arraycopy(second.getBytes(), 0, result, offset, second.getLength());
            offset+=second.getLength();
            System.arraycopy(third.getBytes(), 0, result, offset, third.getLength());
            offset+=third.getLength();
            System.arraycopy(fourth.getBytes(), 0, result, offset, fourth.getLength());
            offset+=fourth.getLength();
            System.arraycopy(fifth.getBytes(), 0, result, offset, fifth.getLength());
            offset+=fifth.getLength();
            System.arraycopy(sixth.getBytes(), 0, result, offset, sixth.getLength());
            offset+=sixth.getLength();
            System.arraycopy(tail.getBytes(), 0, result, offset, tail.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Input shorter than one byte throws ArrayIndexOutOfBoundsException before any field
            // is parsed.
            header = bytes[0];
            first.parse(bytes, 1, 1);
            second.parse(bytes, 2, 2);

            third.parse(bytes, 4, 2);
            fourth.parse(bytes, 6, 2);
            fifth.parse(bytes, 8, 2);

            // the second field holds the length of the sixth
            int sixthLength = second.getValue().intValue();
            sixth.parse(bytes, 10, sixthLength);

            // The tail starts right after sixth and takes the rest; e.g. a sixthLength of 4 puts
            // the tail at offset 14. If that length exceeds the data left, the tail length passed
            // here is negative.
            int tailOffset = sixthLength + 10;
            tail.parse(bytes, tailOffset, bytes.length - tailOffset);
        }

        public void setFifth(int fifth) {
            this.fifth.setValue(new ShortValue(fifth));
        }

        public void setFirst(byte first) {
            this.first.setValue(first);
        }

        public void setFourth(int fourth) {
            this.fourth.setValue(new ShortValue(fourth));
        }

        public void setHeader(byte header) {
            this.header = header;
        }

        public void setSixth(byte[] sixth) {
            this.sixth.setData(sixth);
        }

        public void setTail(byte[] tail) {
            this.tail.setData(tail);
        }
    }
}
