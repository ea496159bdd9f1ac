/*
 * Marks one-way messages by answering NOTIFICATION as the frame's form byte.
 */
package app.protocol;

import app.bearer.IncomingMessage;

/** A one-way bearer message. */
public abstract class Notification extends IncomingMessage {

    @Override
    public byte getForm() {
        return NOTIFICATION;
    }
}
