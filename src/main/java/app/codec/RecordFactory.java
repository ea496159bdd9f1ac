/*
 * Adapts the generic protocol factory to RecordCodec, MessageCodec and PacketCodec: subclasses
 * implement the three named factories and the final overrides route the generic calls to them.
 */
package app.codec;

import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/** app.protocol.Codec under this family's names. */
public abstract class RecordFactory extends Codec {

    public abstract RecordCodec createRecord();

    public abstract MessageCodec createMessage();

    public abstract PacketCodec createPacket(MessageCodec message);

    @Override
    public final Notification createNotification() {
        return createRecord();
    }

    @Override
    public final Request createRequest() {
        return createMessage();
    }

    @Override
    public final Reply createReply(Request request) {
        // A null request passes this cast; any request that is not a MessageCodec throws
        // ClassCastException.
        return createPacket((MessageCodec) request);
    }
}
