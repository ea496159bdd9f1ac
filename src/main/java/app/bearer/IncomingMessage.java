package app.bearer;

import app.messages.ByteProvider;

/**
 * A bearer message of any family. On the wire it is framed as its type byte, a byte naming its
 * form (ids such as 37 and 46 exist as more than one form), then the body its class encodes.
 */
public abstract class IncomingMessage extends ByteProvider {

    public static final byte NOTIFICATION = 0;
    public static final byte REQUEST = 1;
    public static final byte REPLY = 2;

    protected byte id;

    public byte getType() {
        return id;
    }

    /** Gives the type to a message built without one, such as a reply made from a null request. */
    public void setType(byte type) {
        id = type;
    }

    /** NOTIFICATION, REQUEST or REPLY. */
    public abstract byte getForm();

    /** The body; null for an empty body. */
    protected abstract byte[] encode();

    /** Reads the body; null for an empty one. */
    protected abstract void decode(byte[] body);

    /** Decodes a received body into this message. */
    public void readBody(byte[] body) {
        decode(body);
    }

    @Override
    public byte[] getBytes() {
        byte[] body = encode();
        int length = body == null ? 0 : body.length;
        byte[] frame = new byte[2 + length];
        frame[0] = getType();
        frame[1] = getForm();
        if (length > 0) {
            System.arraycopy(body, 0, frame, 2, length);
        }
        return frame;
    }
}
