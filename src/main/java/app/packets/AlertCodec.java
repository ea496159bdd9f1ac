package app.packets;

import app.fields.ByteValue;
import app.fields.RawBytesValue;
import logging.Logger;
import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;
import java.lang.reflect.Field;

/**
 * Notification-only codec; its notification is PostMessage with id 51.
 */
public class AlertCodec extends Codec {
    @Override
    public Notification createNotification() {
        return new PostMessage();
    }

    @Override
    public Request createRequest() {
        return null;
    }

    @Override
    public Reply createReply(Request request) {
        return null;
    }


    public final static class PostMessage extends Notification {

        ByteValue metaData;
        ByteValue alertCode;
        ByteValue alertType;
        RawBytesValue data;

        public PostMessage() {
            this.metaData = new ByteValue();
            this.alertCode = new ByteValue();
            this.alertType = new ByteValue();
            this.data = new RawBytesValue();
            this.id = (byte) 51;
        }


        @Override
        protected byte[] encode() {
            // Three fixed bytes come before the data, e.g. 5 data bytes give an 8-byte array with
            // the data starting at index 3.
            byte[] result = new byte[3 + data.getLength()];
            result[0] = metaData.getValue();
            result[1] = alertCode.getValue();
            result[2] = alertType.getValue();

            System.arraycopy(data.getBytes(), 0, result, 3, data.getLength());

            return result;
        }

        @Override
        protected void decode(byte[] bytes) {
            // Bytes 0 to 2 are indexed directly, so input shorter than three bytes throws
            // ArrayIndexOutOfBoundsException; data takes the remaining bytes.length - 3 bytes.
            metaData.setValue(bytes[0]);
            alertCode.setValue(bytes[1]);
            alertType.setValue(bytes[2]);
            data.parse(bytes, 3, bytes.length - 3);

        }

        @Override
        public String toString() {
            // The data bytes are turned into text with the platform default charset; no data (an
            // empty app name) prints as empty.
            return "Post{" +
                    "alertType=" + AlertTypeNames.nameOf(metaData.getValue()) +
                    ", alertCode=" + AlertCodeNames.nameOf(alertCode.getValue()) +
                    ", metaData=" + MetaDataNames.nameOf(alertType.getValue()) +
                    ", data=" + (data.getValue() == null ? "" : new String(data.getValue())) +
            '}';
        }

        public byte getAlertCode() {
            return alertCode.getValue();
        }

        public byte getAlertType() {
            return metaData.getValue();
        }

        public void setAlertCode(byte alertCode) {
            this.alertCode.setValue(alertCode);
        }

        public void setAlertType(byte metaData) {
            this.metaData.setValue(metaData);
        }

        public void setData(byte[] data) {
            this.data.setExtra(data);
        }

        public void setMetaData(byte alertType) {
            this.alertType.setValue(alertType);
        }
    }

    // Resolves a byte to the name of a public byte constant of this class
    public static final class AlertTypeNames {

        /**
         * Scans public fields by reflection and compares only fields of primitive type byte; the
         * first match in getFields order wins. With no match it returns "unknown:" and the signed
         * value, e.g. "unknown:-1" for 0xFF.
         */
        static String nameOf(byte metaData) {

            final Field[] fields = AlertTypeNames.class.getFields();
            for (Field field : fields) {
                try {
                    if(field.getType() == byte.class && ( (byte) field.get(null)) == metaData) {
                        return field.getName();
                    }
                } catch (IllegalAccessException exception) {
                    // An access failure is logged, and the scan moves on to the next field.
                    Logger.log(exception.getMessage());
                }
            }

            return "unknown:" + metaData;
        }

    }

    /**
     * Same reflective lookup as AlertTypeNames, over this class's own public byte fields.
     */
    public static final class AlertCodeNames {

        static String nameOf(byte metaData) {

            final Field[] fields = AlertCodeNames.class.getFields();
            for (Field field : fields) {
                try {
                    if(field.getType() == byte.class && ( (byte) field.get(null)) == metaData) {
                        return field.getName();
                    }
                } catch (IllegalAccessException exception) {
                    Logger.log(exception.getMessage());
                }
            }

            return "unknown:" + metaData;
        }

    }

    /**
     * Same reflective lookup as AlertTypeNames, over this class's own public byte fields.
     */
    public static final class MetaDataNames {

        static String nameOf(byte metaData) {

            final Field[] fields = MetaDataNames.class.getFields();
            for (Field field : fields) {
                try {
                    if(field.getType() == byte.class && ( (byte) field.get(null)) == metaData) {
                        return field.getName();
                    }
                } catch (IllegalAccessException exception) {
                    Logger.log(exception.getMessage());
                }
            }

            return "unknown:" + metaData;
        }

    }
}
