package app.asl;

import android.content.Context;
import android.os.Bundle;

import device.DeviceControl;

import session.SessionLayerEvents;
import events.SessionReleaseListener;

import app.fields.AsciiStringValue;
import app.fields.UInt16Value;

import logging.Logger;

import app.messages.DataType;

import session.SessionLayerInstance;

import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;

import sink.SessionSink;

import app.support.ConfigCache;

import values.ShortValue;

/**
 * Receives and transmits signal messages received via a SessionLayerInstance
 * Upon receipt of a signal message: AslHub has to check the destination
 * field in the message
 *  o If the moduleID is present, then the message must be forwarded to
 *    the connection for the requested moduleID,
 *  o Otherwise, the message must be inspected for signal id
 *
 */
public class AslHub implements SessionLayerEvents.SessionOpenListener, SessionLayerEvents.SessionCloseListener, SessionLayerEvents.SessionMessageListener, SessionReleaseListener, ToolConnection.ToolListener
{
    /**
     * State for this hub, can be open / closed
     */
    public SessionState state = SessionState.Closed;

    /**
     * handle to underlying session layer instance
     */
    public SessionLayerInstance sessionLayer = null;

    /**
     * Listener for hub state change
     */
    public SessionState.StateListener listener;
    /**
     * Optional: tool state changes are forwarded only while a sink is set.
     */
    private SessionSink sessionSink;
    private Context context;
    /**
     * Makes dispose() run its body at most once.
     */
    private boolean disposed = false;

    /**
     * create an instance of this hub
     * @param ctx
     */
    public AslHub(final Context ctx) {
        // Failures are logged and swallowed, so sessionLayer can stay null or be only partly wired
        // if SessionLayerInstance construction throws.
        try {
            this.context = ctx;
            Logger.debug("", "AslHub.constructor called");
            state = SessionState.Closed;
            sessionLayer = new SessionLayerInstance(this.context);
            // The hub registers itself for every session layer callback, so it must outlive the
            // session layer.
            sessionLayer.openListener = this;
            sessionLayer.idleListener = this;
            sessionLayer.relayListener = this;
            sessionLayer.suspendListener = this;
        }
        catch (final Exception e) {
            Logger.error("AslHub.constructor called", e.toString());
        }
        finally {
            Logger.debug("AslHub.constructor end");
        }
    }

    /**
     * Handle incoming messages: invoked by the msgreceived handler
     * @param message incoming message
     */
    private void processMessage(final SignalMessage message) {
        try {
            Logger.debug("AslHub.ProcessMessage Called", message.toString());
            Logger.debug("Incoming Message Parameter Count: ", message.paramCount);
            // Without MODULEID, only TOOL_SVC_REQ and TOOL_SVC_DISCONNECT get a NAK naming the
            // missing parameter. Any other signal is dropped and the listener is told the session
            // closed.
            if (!message.hasParam("MODULEID")) {
                /**
                 * Insufficient params, fail
                 */
                Logger.debug("No ModuleID Specified in ", message.signal);
                if (message.signal != SignalType.TOOL_SVC_REQ && message.signal != SignalType.TOOL_SVC_DISCONNECT) {
                    listener.onSessionClosed(sessionLayer.state);
                    return;
                }
                // The NAK echoes the request's addressing via createReply and addFrom, so it
                // reaches the original sender.
                final SignalMessage errorMessage = SignalMessage.createReply(message, (short) -32768);
                errorMessage.signal = SignalType.NAK;
                errorMessage.addFrom(message);
                SignalParam p = new SignalParam(DataType.STRING_ASCII);
                p.name = "INSUFFICIENTPARAMS";
                ((AsciiStringValue) p.value).setValue("MODULEID");
                errorMessage.addParam(p);
                sessionLayer.sendSignal(errorMessage);
                return;
            }
            else {
                /**
                 * Supplied with a moduleID parameter
                 * carry on processing depending on signal type
                 */

                final short moduleId = ((UInt16Value) message.getParam("MODULEID").value).getValue().shortValue();
                ToolConnection t;
                // Only these two signals are handled here. A TOOL_SVC_REQ with no entry in
                // connections builds a new ToolConnection, which is added to connections only
                // after its service connects.
                switch (message.signal) {
                    case TOOL_SVC_REQ:
                        // connections is keyed by Short. moduleId, narrowed from the UInt16
                        // parameter, autoboxes to a matching key. Values above 32767 wrap
                        // negative, e.g. 32768 becomes -32768.
                        t = ToolConnection.connections.get(moduleId);
                        /**
                         * Does a ToolConnection exist for the given moduleID?
                         * If yes, forward to it
                         * If no, create a new ToolConnection, and bind the service
                         */
                        if (null == t) {
                            (new ToolConnection(context, moduleId, this)).bindTool(message);
                        }
                        else {
                            Logger.debug("APL.AslHub.ProcessMessage TOOL_SVC_REQ Forward the Request to ReInitToolService");
                            // An existing connection reruns setup with this request instead of
                            // binding the service again.
                            t.startSetup(message);
                        }
                        break;

                    case TOOL_SVC_DISCONNECT:
                        t = ToolConnection.connections.get(moduleId);
                        // Disconnecting a module with no entry in connections is answered with a
                        // NAK, not ignored.
                        if (null == t) {
                            /**
                             * The tool module that has been requested to be disconnected
                             * hasn't been connected to anyway
                             * so nack it
                             */
                            final SignalMessage nack = SignalMessage.createReply(message, (short) -32768);
                            nack.signal = SignalType.NAK;
                            nack.addFrom(message);
                            SignalParam p = new SignalParam(DataType.STRING_ASCII);
                            p.name = "DESCRIPTION";
                            ((AsciiStringValue) p.value).setValue("The Requested Tool does not exist in the Collection");
                            nack.addParam(p);
                            sessionLayer.sendSignal(nack);
                        }
                        else {
                            // The original request is passed on so the tool's reply can be routed
                            // back to its sender.
                            t.disconnect(message);
                        }
                        break;

                    default:
                        Logger.warn("Cannot Process this Request: ", message.signal);
                        break;
                }
                return;
            }
        }
        catch (final Exception e) {
            Logger.error("AslHub.ProcessMessage ", e.toString());
            Logger.logException(e);
        }
        finally  {
            Logger.debug("AslHub.ProcessMessage Returns");
        }
    }

    private void dispose(final boolean isSessionTeardown) {
        // A first call with false still sets disposed, so any later call, even with true, leaves
        // the session layer undisposed.
        if (!disposed) {
            Logger.debug("AslHub.dispose Called");
            if (isSessionTeardown) {
                try {
                    if (null != sessionLayer) {
                        sessionLayer.dispose();
                    }
                    // sessionLayer is null from here on. forwardToSession and transitionToOpen
                    // need it set, while onToolMessage and transitionToClosed check for null.
                    sessionLayer = null;
                }
                catch (final Exception e) {
                    Logger.error("AslHub.dispose", e.toString());
                }
                finally {
                    Logger.debug("AslHub.dispose end");
                    sessionLayer = null;
                }
            }
            disposed = true;
        }
    }

    /**
     * Callback when a ToolLink (through a ToolConnection) changes
     * its state
     * @param moduleId id of the ToolLink that changed its state
     * @param toolState the new state the ToolLink
     */
    @Override
    public void onToolStateChanged(final int moduleId, final ToolConnection.ToolState toolState) {
        if ((null != sessionSink)) {
            try {
                // The sink receives the enum ordinal, so reordering ToolConnection.ToolState
                // changes the values it sees.
                sessionSink.onToolStateChanged(moduleId, toolState.ordinal());
            }
            catch (final Exception ex) {
                // Sink failures are logged here so they do not escape into the ToolConnection
                // state change that triggered them.
                Logger.logException(ex);
            }
        }
    }

    @Override
    public void sessionCreated() {
        try {
            Logger.debug("AslHub.sessionCreated Called");
            // Clears the flag set by sessionSuspended before reporting the session open.
            ConfigCache.remove("SESSION_SUSPENDED");
            transitionToOpen();
        }
        catch (final Exception e) {
            Logger.error("AslHub.sessionCreated ", e.toString());
        }
        finally {
            Logger.debug("AslHub.sessionCreated Returns");
        }
    }

    @Override
    public boolean signalMessageReceived(final SignalMessage message) {
        try {
            Logger.debug("AslHub.sessionLayerInstance_signalMsgReceived Called", message.toString());
            // -32768 marks a message addressed to the hub itself. Any other destination is relayed
            // to that module's connection, or dropped if no connection exists.
            if (message.destination != -32768) {
                /**
                 * determine the destination tool connection for this signal message
                 * and call its sendToTool() method
                 */
                final ToolConnection t = ToolConnection.connections.get(message.destination);
                if (null != t) {
                    t.sendToTool(message);
                }
            }
            else {
                processMessage(message);
            }
        }
        catch (final Exception e) {
            Logger.error("AslHub.sessionLayerInstance_SignalMessageReceived ", e.toString());
        }
        finally {
            Logger.debug("AslHub.sessionLayerInstance_SignalMessageReceived Returns");
        }
        // Always reports the message as handled, even when processing threw or no connection
        // matched.
        return true;
    }

    /**
     * Method invoked by tool connection to relay a message to the session layer
     * @param message
     */
    @Override
    public void onToolMessage(final SignalMessage message) {
        try {
            Logger.debug("AslHub.sendSignalMessage Called", message.toString());
            // After close() the session layer is gone and tool messages are dropped.
            if (null == sessionLayer) {
                Logger.error("this.sessionLayerInstance is null :(");
                return;
            }
            sessionLayer.sendSignal(message);
        }
        catch (final Exception e) {
            Logger.error("AslHub.RelaySignalMessage: ", e);
            Logger.logException(e);
        }
        finally {
            Logger.debug("AslHub.RelaySignalMessage Returns");
        }
    }

    @Override
    public void sessionReleased()
    {
        try {
            Logger.debug("AslHub.sessionLayerInstance_SessionReleased Called toolsize = ", ToolConnection.connections.size());
            // Gives binds still in progress up to 5 seconds to reach onServiceConnected and move
            // into connections. This blocks the calling thread.
            if (ToolConnection.pendingConnections.size() != 0) {
                Thread.sleep(5000);
            }
            if (ToolConnection.connections.size() == 0) {
                Logger.debug("toollinkCollection size = 0");
                return;
            }

            /**
             * Session about to be released, disconnect every tool connection
             * that's currently active
             */
            for (final ToolConnection conn : ToolConnection.connections.values()) {
                // disconnectByUser removes the entry from connections during this loop.
                // ConcurrentHashMap iterators tolerate that.
                conn.disconnectByUser();
            }
            return;
        }
        catch (final Exception e) {
            Logger.error("AslHub.sessionLayerInstance_SessionReleased: ", e.toString());
            Logger.logException(e);
        }
        finally {
            // Runs on every path, including the early return when no tool is connected, so the hub
            // always ends Closed.
            transitionToClosed();
            Logger.debug("AslHub.sessionLayerInstance_SessionReleased Returns");
        }
    }

    /**
     * Forward incoming call to the session layer
     * @param peerId
     * @param data
     */
    public void forwardToSession(String peerId, Bundle data) {
        // Requires that close() has not been called, since sessionLayer is null afterwards.
        sessionLayer.openSession(peerId, data);
    }

    public void close() {
        // Always a full teardown; this is the only caller of dispose.
        dispose(true);
    }

    /**
     * Keep a reference to the session sink
     * @param sessionSink
     */
    public void setSessionSink (final SessionSink sessionSink) {
        this.sessionSink = sessionSink;
    }


    /**
     * transition the hub to closed
     */
    public void transitionToClosed() {
        try {
            Logger.debug("AslHub.transitionClosed Called");

            /**
             * set hub state to close
             */
            state = SessionState.Closed;

            DeviceControl.setActive(false);

            /**
             * fire event for listeners
             */
            if ((null != listener) && (null != sessionLayer)) {
                // After close() sessionLayer is null, so the listener is not told about the close.
                listener.onSessionClosed(sessionLayer.state);
            }
        }
        catch (final Exception e) {
            Logger.error("AslHub.transitionClosed: ", e.toString());
            Logger.logException(e);
        }
        finally {
            Logger.debug("AslHub.transitionClosed Returns");
        }
    }

    /**
     * transition the hub to open
     */
    public void transitionToOpen() {
        // State is set before the listener call, so a throwing listener still leaves the hub Open.
        state = SessionState.Open;
        // No null checks: listener and sessionLayer must both be set, otherwise sessionCreated
        // catches the exception.
        listener.onSessionOpened(sessionLayer.state);
        return;
    }

    /**
     * Session has been suspended.
     * Send LINKSTATE(5) signals to the tool modules
     * and release all the connections
     */
    @Override
    public void sessionSuspended() {
        try {
            Logger.debug("APL.AslHub.sessionLayerInstance_SessionSuspended Called");
            // Stays set until the next sessionCreated clears it.
            ConfigCache.setBoolean("SESSION_SUSPENDED", true);

            // Same 5-second grace period for pending binds as in sessionReleased.
            if (ToolConnection.pendingConnections.size() != 0) {
                Thread.sleep(5000);
            }

            if (ToolConnection.connections.size() == 0) {
                /** no tool is connected, so no need to do anything about suspend
                 */
                return;
            }

            // One message object is reused for all tools, with its destination rewritten before
            // each send.
            SignalMessage signalMessage = new SignalMessage((short) -32768);
            signalMessage.signal = SignalType.ALERT;
            SignalParam signalParam = new SignalParam(DataType.UINT_16);
            signalParam.name = "LINKSTATE";
            ((UInt16Value) signalParam.value).setValue(new ShortValue((short) 5));
            signalMessage.addParam(signalParam);

            for (final ToolConnection conn : ToolConnection.connections.values()) {
                signalMessage.destination = conn.moduleId;
                conn.sendToTool(signalMessage);
                // unbindTool removes this entry from connections during the loop, which
                // ConcurrentHashMap iteration allows.
                conn.unbindTool(signalMessage.destination);
            }
        }
        catch (final Exception e) {
            Logger.error("EXCEPTION APL.AslHub.sessionLayerInstance_SessionSuspended ", e.toString());
        }
        finally {
            Logger.debug("APL.AslHub.sessionLayerInstance_SessionSuspended Returns");
        }
    }
}
