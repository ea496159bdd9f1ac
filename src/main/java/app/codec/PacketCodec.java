/*
 * A reply built from the MessageCodec it answers; subclasses write encodeBody and decodeBody,
 * which the final encode and decode forward to.
 */
package app.codec;

import app.protocol.Reply;

/** The reply to a MessageCodec (the app.protocol Reply under this family's names). */
public abstract class PacketCodec extends Reply {

    /**
     * Its own type field, not the inherited id, feeds getType and so the frame's first byte; it
     * stays 0 unless setType stores one.
     */
    protected byte type;

    protected PacketCodec(MessageCodec message) {
        super(message);
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public void setType(byte type) {
        this.type = type;
    }

    protected abstract byte[] encodeBody();

    protected abstract void decodeBody(byte[] bytes);

    @Override
    protected final byte[] encode() {
        return encodeBody();
    }

    @Override
    protected final void decode(byte[] body) {
        decodeBody(body);
    }
}
