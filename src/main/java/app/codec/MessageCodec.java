/*
 * A request whose subclasses write serialize and deserialize; the final encode and decode forward
 * to them unchanged.
 */
package app.codec;

import app.protocol.Request;

/** A request (the app.protocol Request under this family's names). */
public abstract class MessageCodec extends Request {

    /**
     * Its own type field, not the inherited id, feeds getType and so the frame's first byte; it
     * stays 0 until setType stores one.
     */
    protected byte type;

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public void setType(byte type) {
        this.type = type;
    }

    protected abstract byte[] serialize();

    protected abstract void deserialize(byte[] bytes);

    @Override
    protected final byte[] encode() {
        return serialize();
    }

    @Override
    protected final void decode(byte[] body) {
        deserialize(body);
    }
}
