package tool.service;

import app.bearer.IncomingMessage;
import app.messages.EventListener;

/** A tool session's bearer channel: messages go to the console, and received types reach listeners. */
public interface MessageBus {

    void send(IncomingMessage message);

    /** The listener gets every received message of that type instead of the session's listener. */
    void register(byte type, EventListener listener);
}
