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

        private byte imageId;
        private ByteValue imageFormat;
        private UInt16Value rowCount;
        private UInt16Value width;
        private UInt16Value height;
        private UInt16Value rowAlignment;
        private ByteArrayValue changedRows;
        private ByteArrayValue imageData;


        public ExtendedRequest() {
            imageFormat = new ByteValue();
            rowCount = new UInt16Value();
            width = new UInt16Value();
            height = new UInt16Value();
            rowAlignment = new UInt16Value();
            changedRows = new ByteArrayValue();
            imageData = new ByteArrayValue();
            // imageId is a plain byte rather than a field object, so encode and decode read and
            // write it directly; it defaults to 0.
            this.imageId = 0;
            this.id = (byte) 18;
        }

        public void setWidth(int width) {
            this.width.setValue(new ShortValue(width));
        }

        public void setRowCount(int rowCount) {
            this.rowCount.setValue(new ShortValue(rowCount));
        }

        @Override
        protected byte[] encode() {

            // 10 bytes of fixed header precede the two variable-length parts
            final int arraySize = changedRows.getLength() + 10 + imageData.getLength();

            // In decode's layout the 10 bytes are the imageId at 0, imageFormat at 1, and 2-byte
            // fields at 2, 4, 6 and 8. For example, 3 changedRows bytes and 5 of imageData give 18.
            byte[] result = new byte[arraySize];

            result[0] = imageId;

            int offset = 1;
            System.arraycopy(imageFormat.getBytes(), 0, result, offset, imageFormat.getLength());
            offset+=imageFormat.getLength();
            System.arraycopy(rowCount.getBytes(), 0, result, offset, rowCount.getLength());
            offset+=rowCount.getLength();
            System.arraycopy(width.getBytes(), 0, result, offset, width.getLength());
            offset+=width.getLength();
            System.arraycopy(height.getBytes(), 0, result, offset, height.getLength());
            offset+=height.getLength();
            System.arraycopy(rowAlignment.getBytes(), 0, result, offset, rowAlignment.getLength());
            offset+=rowAlignment.getLength();
            System.arraycopy(changedRows.getBytes(), 0, result, offset, changedRows.getLength());
            offset+=changedRows.getLength();
            System.arraycopy(imageData.getBytes(), 0, result, offset, imageData.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Input shorter than one byte throws ArrayIndexOutOfBoundsException before any field
            // is parsed.
            imageId = bytes[0];
            imageFormat.parse(bytes, 1, 1);
            rowCount.parse(bytes, 2, 2);

            width.parse(bytes, 4, 2);
            height.parse(bytes, 6, 2);
            rowAlignment.parse(bytes, 8, 2);

            // rowCount holds the length of changedRows
            int changedRowsLength = rowCount.getValue().intValue();
            changedRows.parse(bytes, 10, changedRowsLength);

            // imageData starts right after changedRows and takes the rest; e.g. a changedRowsLength
            // of 4 puts it at offset 14. If that length exceeds the data left, the length passed
            // here is negative.
            int imageDataOffset = changedRowsLength + 10;
            imageData.parse(bytes, imageDataOffset, bytes.length - imageDataOffset);
        }

        public void setRowAlignment(int rowAlignment) {
            this.rowAlignment.setValue(new ShortValue(rowAlignment));
        }

        public void setImageFormat(byte imageFormat) {
            this.imageFormat.setValue(imageFormat);
        }

        public void setHeight(int height) {
            this.height.setValue(new ShortValue(height));
        }

        public void setImageId(byte imageId) {
            this.imageId = imageId;
        }

        public void setChangedRows(byte[] changedRows) {
            this.changedRows.setData(changedRows);
        }

        public void setImageData(byte[] imageData) {
            this.imageData.setData(imageData);
        }
    }
}
