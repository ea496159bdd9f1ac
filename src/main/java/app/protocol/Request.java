package app.protocol;

import app.bearer.IncomingMessage;

/** A bearer message that a Reply answers. */
public abstract class Request extends IncomingMessage {

    public byte getId() {
        return getType();
    }

    @Override
    public byte getForm() {
        return REQUEST;
    }
}
