/*
 * Decodes a raw bearer frame into a message. Byte 0 picks a codec from the registry, byte 1 picks
 * notification, request or reply, and any remaining bytes become the body. Any failure yields
 * null, including an exception thrown by the codec or by body parsing.
 */
package bearer;

import java.util.Arrays;

import app.bearer.IncomingMessage;
import app.protocol.Codec;
import logging.Logger;
import protocol.ClassRegistry;

/** Turns received bearer frames into messages through the codecs of a registry. */
public class BearerMessageProcessor {

    private final ClassRegistry registry;

    public BearerMessageProcessor(ClassRegistry registry) {
        this.registry = registry;
    }

    /** The decoded message, or null for an unknown type or form, or a frame that doesn't decode. */
    public IncomingMessage decode(byte[] frame) {
        // A frame needs at least the type byte and the form byte.
        if (frame == null || frame.length < 2) {
            return null;
        }
        try {
            Codec codec = registry.createCodec(frame[0]);
            if (codec == null) {
                return null;
            }
            IncomingMessage message;
            // Any form byte other than the three known constants leaves message null, and null is
            // returned.
            switch (frame[1]) {
                case IncomingMessage.NOTIFICATION:
                    message = codec.createNotification();
                    break;
                case IncomingMessage.REQUEST:
                    message = codec.createRequest();
                    break;
                case IncomingMessage.REPLY:
                    message = codec.createReply(null);
                    break;
                default:
                    message = null;
            }
            if (message == null) {
                return null;
            }
            message.setType(frame[0]);
            // For example, {5, REQUEST, 7, 9} gets the body {7, 9}, while a two-byte frame passes
            // null as the body.
            message.readBody(frame.length > 2 ? Arrays.copyOfRange(frame, 2, frame.length) : null);
            return message;
        } catch (Exception e) {
            Logger.warn("Refused bearer frame of type ", frame[0], ": ", e);
            return null;
        }
    }
}
