package app.protocol;

import app.bearer.IncomingMessage;

/** The answer to a Request: it takes the request's type; built from null, the decoder sets it. */
public abstract class Reply extends IncomingMessage {

    protected Reply(Request request) {
        if (request != null) {
            setType(request.getType());
        }
    }

    @Override
    public byte getForm() {
        return REPLY;
    }
}
