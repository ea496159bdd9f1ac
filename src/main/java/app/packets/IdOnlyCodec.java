package app.packets;

import app.protocol.Codec;
import app.protocol.Notification;
import app.protocol.Reply;
import app.protocol.Request;

/**
 * A registry entry known only by its id: no message form is known for it, so every factory gives
 * null and a frame of that id is refused.
 */
public abstract class IdOnlyCodec extends Codec {

    @Override
    public Notification createNotification() {
        return null;
    }

    @Override
    public Request createRequest() {
        return null;
    }

    @Override
    public Reply createReply(Request request) {
        return null;
    }
}
