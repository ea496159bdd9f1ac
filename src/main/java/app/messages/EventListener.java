/*
 * Callback for incoming bearer messages and for notice of closing.
 */
package app.messages;

import app.bearer.IncomingMessage;

public interface EventListener {
    void onClose();

    void onMessage(IncomingMessage incomingMessage);
}
