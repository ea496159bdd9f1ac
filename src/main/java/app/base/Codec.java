/*
 * Adapts the generic protocol factory to Block, Header and Record: subclasses implement the three
 * named factories and the final overrides route the generic calls to them.
 */
package app.base;

import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/** app.protocol.Codec under this family's names. */
public abstract class Codec extends app.protocol.Codec {

    public abstract Block createBlock();

    public abstract Header createHeader();

    public abstract Record createRecord(Header header);

    @Override
    public final Notification createNotification() {
        return createBlock();
    }

    @Override
    public final Request createRequest() {
        return createHeader();
    }

    @Override
    public final Reply createReply(Request request) {
        // A null request passes this cast; any request that is not a Header throws
        // ClassCastException.
        return createRecord((Header) request);
    }
}
