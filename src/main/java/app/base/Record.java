package app.base;

import app.protocol.Reply;

/** The reply to a Header (the app.protocol Reply under this family's names). */
public abstract class Record extends Reply {

    protected Record(Header header) {
        super(header);
    }
}
