/*
 * Sits between one bound client and its ToolSession, which it builds with itself as the callbacks
 * and the client's Messenger as the reply target. State moves to SETUP when beginSession stores
 * the request, to OPEN on activate, to SUSPEND when the link is lost and to IDLE on disconnect.
 * Incoming bearer bytes are decoded by the host's processor and handed to the listener registered
 * for their type, or else to the default listener from setListener.
 */
package tool.service;

import android.os.Messenger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.bearer.IncomingMessage;
import app.messages.EventListener;
import app.signal.SignalMessage;
import app.signal.SignalType;
import logging.Logger;
import session.SessionLayerEvents;

/**
 * One client's session with a tool service: it drives a ToolSession, keeps the session's state,
 * answers the tool request once it is activated, and carries bearer messages both ways.
 */
public class ClientSession implements SessionCallbacks, MessageBus {

    private final ServiceHost host;
    private final ToolSession session;
    private final Map<Byte, EventListener> listeners = new ConcurrentHashMap<>();
    private volatile SessionLayerEvents state = SessionLayerEvents.IDLE;
    private volatile SignalMessage request;
    private EventListener listener;

    public ClientSession(ServiceHost host, Messenger client, ServiceToasts toasts) {
        this.host = host;
        this.session = new ToolSession(host.getContext(), host.getModuleId(), this, client);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMessenger(Messenger client) {
        session.setMessenger(client);
    }

    /** The session's own Messenger, which the client sends to. */
    public Messenger getMessenger() {
        // Each call wraps the same session Handler in a new Messenger, so every Messenger returned
        // delivers to one place.
        return new Messenger(session.getHandler());
    }

    public void dispose() {
        if (listener != null) {
            listener.onClose();
        }
        // The listener is closed first. quitSafely then lets messages already due on the handler's
        // looper run before the looper stops, and it drops later delayed ones.
        session.getHandler().getLooper().quitSafely();
    }

    @Override
    public void beginSession(SignalMessage msg) {
        request = msg;
        state = SessionLayerEvents.SETUP;
    }

    /** Opens the session and answers the tool request with ACK. */
    @Override
    public void activate() {
        // A second activate returns here, so the ACK goes out at most once per opening.
        if (state == SessionLayerEvents.OPEN) {
            return;
        }
        state = SessionLayerEvents.OPEN;
        // Without an earlier beginSession there is no request to answer, so the session opens
        // without sending anything.
        if (request != null) {
            SignalMessage ack = SignalMessage.createReply(request, host.getModuleId());
            ack.setSignal(SignalType.ACK);
            session.sendSignal(ack);
        }
    }

    @Override
    public void disconnect() {
        state = SessionLayerEvents.IDLE;
        if (listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onLinkStateLost() {
        state = SessionLayerEvents.SUSPEND;
    }

    @Override
    public void onBearerMessage(byte[] data) {
        IncomingMessage message = host.getBearerMessageProcessor().decode(data);
        if (message == null) {
            Logger.warn("Dropped a bearer message that doesn't decode");
            return;
        }
        // getOrDefault falls back to the default listener, which is still null before setListener
        // runs; in that case the message is dropped.
        EventListener target = listeners.getOrDefault(message.getType(), listener);
        if (target != null) {
            target.onMessage(message);
        }
    }

    @Override
    public SessionLayerEvents getState() {
        return state;
    }

    @Override
    public void send(IncomingMessage message) {
        session.sendMessage(message);
    }

    @Override
    public void register(byte type, EventListener listener) {
        listeners.put(type, listener);
    }
}
