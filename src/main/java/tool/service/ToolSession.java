/*
 * Runs one tool client's session on its own LooperThread, where handleMessage receives the
 * client's messages and sends bearer bytes to the SessionCallbacks and signal messages to
 * processSignal. Each signal is handled according to its type and the state reported by
 * listener.getState(), and the session itself keeps only the uri, the origin module id and one
 * stored request. A TOOL_SVC_REQ with VERSION of at least 1 subscribes to the auth client, and
 * AUTH signals go through processAuth. Auth results come back as ALERTs, NAKs, an ACK or
 * activation of the listener. All outgoing traffic goes through the current Messenger, which
 * setMessenger can replace.
 */
package tool.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.fields.AsciiStringValue;
import app.fields.ByteArrayValue;
import app.fields.ByteValue;
import app.fields.Int32Value;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import app.fields.UnicodeStringValue;
import app.messages.DataType;
import app.messages.MessageFactory;
import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;
import logging.Logger;
import app.bearer.IncomingMessage;
import enrollment.LooperThread;
import values.ShortValue;
import session.SessionLayerEvents;
import json.JsonHelper;
import audit.AuditEvent;
import auth.AuthClient;
import auth.AuthRequest;
import auth.AuthResult;
import auth.AuthResult.AuthResultType;
import auth.UserNotificationType;
import modules.ModuleNames;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Session with a tool client: processes the signal and bearer messages it receives
 * and answers through the client's Messenger.
 */

public class ToolSession implements LooperThread.MessageListener {

    private Context context;
    SessionCallbacks listener;
    Messenger messenger;
    /**
     * Started in the constructor; getHandler exposes its handler so callers can post client
     * messages to it.
     */
    LooperThread thread;
    private short moduleId;
    /**
     * Read from ORIGINMODID on a versioned TOOL_SVC_REQ and used as the destination of every ALERT
     * this session sends.
     */
    private short originModuleId;

    /**
     * Set from the URI param of TOOL_SVC_REQ; the auth client's subscribe, authenticate and
     * unsubscribe calls are keyed by it, so it is null until such a request is parsed.
     */
    private String uri;

    Handler handler;

    /**
     * Only key 0 is ever used, so this holds at most the latest request stored by
     * subscribeUserNotifications, which sendAuthResult NAKs.
     */
    private ConcurrentHashMap<Short, SignalMessage> pendingSignals;


    public ToolSession(Context context, short moduleId, SessionCallbacks listener, Messenger messenger) {
        thread = null;
        handler = null;
        this.messenger = null;
        this.context = null;
        this.listener = null;

        pendingSignals = new ConcurrentHashMap<>();

        this.messenger = messenger;
        this.context = context;
        this.moduleId = moduleId;
        this.listener = listener;

        // Started last so that the looper sees the messenger, context, module id and listener
        // already assigned.
        thread = new LooperThread(this);
        thread.start();
    }

    /**
     * Stores the request as the pending signal and subscribes to user notifications
     * and authentication results for the session's uri.
     */
    private void subscribeUserNotifications(SignalMessage message) {
        final AuthClient client;

        // Storing under key 0 replaces any earlier request, so only the newest one can receive an
        // auth NAK.
        if (pendingSignals.containsKey((short) 0)) {
            SignalMessage oldMsg = pendingSignals.remove((short) 0);
        }
        pendingSignals.put((short) 0, message);
        client = AuthClient.getInstance(context);

        client.subscribeNotifications(uri, moduleId, new AuthClient.AuthListener() {
            @Override
            public void onUserNotification(final UserNotificationType notificationType) {
                sendUserNotification(notificationType);
            }

            @Override
            public void onAuthResult(AuthResult result) {

                AuthResultType resultType = result.getResultType();

                // AuthNeeded sends an ALERT to the origin module, Forbidden NAKs the stored
                // request, Success activates the listener, and any other result type does nothing.
                switch (resultType) {
                    case AuthNeeded: {
                        sendAuthenticate(result);
                        break;
                    }
                    case Forbidden: {
                        sendAuthResult(AuthResultType.Forbidden);
                        break;
                    }
                    case Success: {
                        listener.activate();
                        break;
                    }

                }
            }
        });



    }

    /**
     * Handles a signal message; messages for another module are answered with an ERROR.
     */
    private void processSignal(SignalMessage msg) {
        // The destination is checked before the signal type, so a misaddressed message of any type
        // gets only this ERROR, carrying DESTINATIONINVALID and this module's id.
        if (msg.getDestination() != this.moduleId) {
            SignalMessage reply = SignalMessage.createReply(msg, this.moduleId);
            reply.setSignal(SignalType.ERROR);
            SignalParam<AsciiStringValue> param = new SignalParam<>(DataType.STRING_ASCII);
            param.setName("DESTINATIONINVALID");
            param.getValue().setValue("Invalid Destination");
            SignalParam<UInt16Value> moduleIdParam = new SignalParam<>(DataType.UINT_16);
            moduleIdParam.setName("MODULEID");
            moduleIdParam.getValue().setValue(new ShortValue(this.moduleId));
            reply.addParam(param);
            reply.addParam(moduleIdParam);
            sendSignal(reply);
            return;
        }

        switch (msg.getSignal()) {
            case ALERT:

                // Acts only in SETUP or OPEN with a LINKSTATE param; a value of 5 calls
                // onLinkStateLost, and any other value does nothing, as does a read that fails.
                if ((listener.getState() == SessionLayerEvents.SETUP ||
                        listener.getState() == SessionLayerEvents.OPEN) &&
                        msg.hasParam("LINKSTATE")) {
                    short linkState = 0;
                    try {
                        UInt16Value linkVal = (UInt16Value) msg.getParam("LINKSTATE").getValue();
                        linkState = linkVal.getValue().shortValue();
                    } catch (Exception e) {
                        // Treated as link state 0.
                    }
                    if (linkState == 5) {
                        this.listener.onLinkStateLost();
                    }
                }
                break;
            case BoS:
                // Only in OPEN; a missing BOS param or a value that is not a ByteArrayValue is
                // swallowed with no reply.
                if (listener.getState() == SessionLayerEvents.OPEN) {
                    try {
                        SignalParam bearerParam = msg.getParam("BOS");
                        byte[] data = ((ByteArrayValue) bearerParam.getValue()).getData();
                        listener.onBearerMessage(data);
                    } catch (Exception e) {
                    }
                }
                break;
            case RECONNECT:
                Logger.info("Doing RECONNECT");
                // Accepted only in IDLE or SUSPEND, where the session begins and activates at once
                // without any auth step; in other states it is logged and no reply is sent.
                if (this.listener.getState() != SessionLayerEvents.IDLE &&
                        this.listener.getState() != SessionLayerEvents.SUSPEND) {
                    Logger.info("RC.SLI.ProcessMessage RECONNECT received at Session State: " + this.listener.getState());
                    return;
                } else {
                    Logger.info("SessionLayerInstance.ProcessMessage. TOOL_SVC_REQ");
                    this.listener.beginSession(msg);
                    this.listener.activate();
                }
                break;
            case TOOL_SVC_REQ: {
                // Any other state is NAKed. In IDLE or SUSPEND, beginSession runs before the
                // params are parsed, so a parse failure sends its NAK after the session has
                // already begun.
                if (this.listener.getState() != SessionLayerEvents.IDLE && this.listener.getState() != SessionLayerEvents.SUSPEND) {
                    Logger.warn("Cannot process request in State", this.listener.getState());
                    sendNak(msg, "Cannot Process Request in State " + this.listener.getState());
                    return;
                } else {
                    Logger.info("SessionLayerInstance.ProcessMessage. TOOL_SVC_REQ");
                    this.listener.beginSession(msg);
                    try {
                        SignalParam param = msg.getParam("VERSION");
                        // URI is required, and its absence throws into the catch and gets a NAK.
                        // VERSION is optional: absent or below 1 activates directly. The
                        // comparison uses a signed byte, so a VERSION byte of 0x80 or above reads
                        // as negative and also activates directly.
                        uri = ((AsciiStringValue) msg.getParam("URI").getValue()).getValue();
                        if (param != null && ((ByteValue) param.getValue()).getValue().byteValue() >= (byte) 1) {
                            // With VERSION 1 or more, ORIGINMODID must be present as a
                            // UInt16Value, or the catch sends a NAK.
                            originModuleId = ((UInt16Value) msg.getParam("ORIGINMODID").getValue()).getValue().shortValue();
                            subscribeUserNotifications(msg);
                        } else {
                            listener.activate();
                        }
                    } catch (Exception e) {
                        // Log error and send NAK back to tool.
                        Logger.warn("Error in TSR param processing. ", e.getMessage());
                        Logger.error(e);
                        sendNak(msg, "Error in TSR param processing:  " + e.getMessage());
                        return;
                    }
                }
                break;
            }
            case TOOL_SVC_DISCONNECT_USER_REJECTION:
                try {
                    // Disconnects in any state without sending a reply and without unsubscribing
                    // from the auth client.
                    listener.disconnect();
                } catch (Exception e) {
                    Logger.error(e);
                }
                break;
            case TOOL_SVC_DISCONNECT:
                // OPEN or SETUP gets an ACK and then a disconnect, IDLE gets a NAK, and any other
                // state returns before the unsubscribe below; both earlier branches go on to
                // unsubscribe the uri.
                if (listener.getState() == SessionLayerEvents.OPEN ||
                        listener.getState() == SessionLayerEvents.SETUP) {
                    SignalMessage reply = SignalMessage.createReply(msg, this.moduleId);
                    reply.setSignal(SignalType.ACK);
                    sendSignal(reply);
                    listener.disconnect();
                } else if (listener.getState() == SessionLayerEvents.IDLE) {
                    sendNak(msg, "Cannot Process Request in State " + this.listener.getState());
                } else {
                    Logger.debug("Ignoring TSD at State: ", this.listener.getState().toString());
                    return;
                }
                AuthClient client = AuthClient.getInstance(context);
                client.unsubscribe(uri, moduleId);
                break;
            case AUTH:
                Logger.info("Doing AUTH");
                processAuth(msg);
                break;
            case ERROR:
                // Nothing to do.
                break;
            default: {
                // Unknown signals get an ERROR carrying the signal's code as SIGNALUNSUPPORTED; it
                // is sent directly, so unlike sendSignal this reply is not logged.
                SignalMessage reply = SignalMessage.createReply(msg, this.moduleId);
                reply.setSignal(SignalType.ERROR);
                SignalParam<ByteValue> param = new SignalParam<>(DataType.UINT_8);
                param.setName("SIGNALUNSUPPORTED");
                param.getValue().setValue(msg.getSignal().getCode());
                reply.addParam(param);

                try {
                    messenger.send(MessageFactory.createSignalMessage(reply));
                } catch (RemoteException e) {
                    Logger.error(e);
                }
                break;
            }
        }

    }

    /**
     * Sends an ALERT asking the tool to authenticate with the scheme and payload of the result.
     */
    private synchronized void sendAuthenticate(AuthResult result) {
        // Built as a new message rather than a reply: an ALERT from this module to originModuleId,
        // carrying the scheme, the encoding and the raw payload from the auth result.
        SignalMessage auth = new SignalMessage(moduleId);
        auth.setSignal(SignalType.ALERT);
        auth.setDestination(originModuleId);
        auth.setSource(moduleId);

        SignalParam<UnicodeStringValue> authParam = DataType.STRING_UNICODE.createParameter("AUTHENTICATE");
        authParam.getValue().setValue(result.getAuthenticate().getValue());
        auth.addParam(authParam);

        SignalParam<UnicodeStringValue> payloadEncodingParam = DataType.STRING_UNICODE.createParameter("PAYLOADENCODING");
        payloadEncodingParam.getValue().setValue(result.getPayloadEncoding().getValue());
        auth.addParam(payloadEncodingParam);

        SignalParam<RawBytesValue> payloadParam = DataType.ARRAY_RAWBYTE.createParameter("PAYLOAD");
        payloadParam.getValue().setExtra(result.getPayload());
        auth.addParam(payloadParam);

        Logger.info("PayLoad length: ", String.valueOf(result.getPayload().length));

        sendSignal(auth);
    }

    private void sendNak(SignalMessage msg, String description) {
        // Replies to msg with a NAK whose DESCRIPTION holds the given text.
        SignalMessage reply = SignalMessage.createReply(msg, this.moduleId);
        reply.setSignal(SignalType.NAK);
        SignalParam<AsciiStringValue> param = new SignalParam<>(DataType.STRING_ASCII);
        param.setName("DESCRIPTION");
        param.getValue().setValue(description);
        reply.addParam(param);

        sendSignal(reply);
    }

    private void sendUserNotification(UserNotificationType notificationType) {
        Logger.debug("UserNotificationType:", notificationType);
        SignalMessage msg = new SignalMessage(moduleId);
        msg.setSignal(SignalType.ALERT);
        msg.setSource(moduleId);
        msg.setDestination(originModuleId);
        SignalParam<Int32Value> param = DataType.INT_32.createParameter("USERNOTIFICATIONTYPE");
        param.getValue().setValue(notificationType.getValue());
        msg.addParam(param);

        sendSignal(msg);

    }

    private void sendInsufficientParams(SignalMessage msg) {
        // The NAK echoes every param of the request through mergeParams and then adds
        // INSUFFICIENTPARAMS set to AUTHENTICATE.
        SignalMessage reply = SignalMessage.createReply(msg, this.moduleId);
        reply.setSignal(SignalType.NAK);
        reply.mergeParams(msg);

        SignalParam<AsciiStringValue> param = new SignalParam<>(DataType.STRING_ASCII);
        param.setName("INSUFFICIENTPARAMS");
        param.getValue().setValue("AUTHENTICATE");
        reply.addParam(param);

        sendSignal(reply);
    }

    /**
     * NAKs the pending request with the code of the given auth result.
     */
    private void sendAuthResult(AuthResultType resultType) {
        SignalMessage msg = pendingSignals.get((short) 0);
        // No stored request, so no NAK for one.
        if (msg == null)
            return;

        // The NAK echoes the stored request's params and adds AUTHENTICATE holding the result
        // type's code, for example the Forbidden code after a refused subscription.
        SignalMessage reply = SignalMessage.createReply(msg, moduleId);
        reply.setSignal(SignalType.NAK);
        reply.mergeParams(msg);
        SignalParam<UInt16Value> param = DataType.UINT_16.createParameter("AUTHENTICATE");
        param.getValue().setIntValue(resultType.getCode());
        reply.addParam(param);
        sendSignal(reply);
    }

    public Handler getHandler() {
        // Re-reads the thread's handler on each call and caches it in the field.
        handler = thread.getHandler();
        return handler;
    }

    /**
     * Passes the AUTH parameters of the message to the auth client and answers the tool with its result.
     *
     * @param message
     */
    public void processAuth(final SignalMessage message) {

        // Without AUTHENTICATE two NAKs go out: one to this AUTH message, then one to the stored
        // request, if there is one, with the AuthNeeded code.
        if (!message.hasParam("AUTHENTICATE")) {
            sendInsufficientParams(message);
            sendAuthResult(AuthResultType.AuthNeeded);
            return;
        }

        final AuthClient client;
        SignalParam authenticateParam;
        SignalParam encodingParam;
        SignalParam payloadParam;
        final AuthRequest request;

        // All three params must be present, AUTHENTICATE and PAYLOADENCODING must be strings and
        // PAYLOAD must hold raw bytes. A null payload also lands in the catch, which answers like a
        // missing AUTHENTICATE.
        try {
            authenticateParam = message.getParam("AUTHENTICATE");
            encodingParam = message.getParam("PAYLOADENCODING");
            payloadParam = message.getParam("PAYLOAD");

            RawBytesValue payload = (RawBytesValue) payloadParam.getValue();
            Logger.info("PayLoad length: ", String.valueOf(payload.getValue().length));

            request = new AuthRequest(((UnicodeStringValue) authenticateParam.getValue()).getValue(),
                    ((UnicodeStringValue) encodingParam.getValue()).getValue(),
                    payload.getValue());
        } catch (Exception e) {
            sendInsufficientParams(message);
            sendAuthResult(AuthResultType.AuthNeeded);
            return;
        }

        client = AuthClient.getInstance(context);
        // AuthNeeded sends another ALERT. Forbidden NAKs this AUTH message and then the stored
        // request. Success ACKs this AUTH message and activates the listener.
        client.authenticate(uri, moduleId, request, new AuthClient.AuthListener() {
            @Override
            public void onUserNotification(final UserNotificationType notificationType) {
                sendUserNotification(notificationType);
            }

            @Override
            public void onAuthResult(final AuthResult result) {

                AuthResultType resultType = result.getResultType();

                switch (resultType) {
                    case AuthNeeded: {
                        sendAuthenticate(result);
                        break;
                    }
                    case Forbidden: {
                        SignalMessage reply = SignalMessage.createReply(message, moduleId);
                        reply.setSignal(SignalType.NAK);
                        SignalParam<AsciiStringValue> param = DataType.STRING_ASCII.createParameter("INSUFFICIENTPARAMS");
                        param.getValue().setValue("AUTHENTICATE");
                        reply.addParam(param);
                        sendSignal(reply);
                        sendAuthResult(AuthResultType.Forbidden);
                        break;
                    }
                    case Success: {
                        SignalMessage reply = SignalMessage.createReply(message, moduleId);
                        reply.setSignal(SignalType.ACK);
                        sendSignal(reply);
                        listener.activate();
                        break;
                    }

                }
            }
        });
    }

    /**
     * Respond to Messages from the local client.
     *
     * @param message
     */
    @Override
    public void handleMessage(Message message) {
        // Runs on the looper thread; message types other than 2 and 3 are logged and ignored.
        Logger.info("Tool Message Received ", MessageFactory.describeMessageId(message.what),
                "in", ModuleNames.getName(moduleId));
        Bundle bundle = message.getData();
        switch (message.what) {
            case 3:
                // Bearer message
                if (bundle != null) {
                    if (bundle.containsKey("tool.msg.arg.bearer_message")) {
                        byte[] data = bundle.getByteArray("tool.msg.arg.bearer_message");
                        // A bearer message is dropped when the bundle lacks its byte array or no
                        // listener is set.
                        if (data != null && listener != null)
                            listener.onBearerMessage(data);
                    }
                }
                break;
            case 2:
                // Signal message
                if (bundle != null && bundle.containsKey("tool.msg.arg.signal_message")) {
                    // A signal message is handled only when the bundle carries the signal key.
                    SignalMessage msg = bundle.getParcelable("tool.msg.arg.signal_message");
                    processSignal(msg);
                }
                break;
            default:
                break;
        }
    }


    public void sendMessage(IncomingMessage message) {
        try {
            // Wraps the outgoing bearer message for the client; a RemoteException is logged and
            // the message is lost.
            messenger.send(MessageFactory.createBearerMessage(message));
        } catch (RemoteException e) {
            Logger.error(e);
        }
    }

    public void sendAudit( AuditEvent event ) {
        // An AUDIT signal to the fixed destination 16384, whose AUDIT_JSON param holds the event
        // serialized by JsonHelper.
        SignalMessage msg = new SignalMessage(this.moduleId);
        msg.setSignal(SignalType.AUDIT);
        msg.setDestination((short) 16384);
        UnicodeStringValue value = new UnicodeStringValue();
        JsonHelper mapper = new JsonHelper();
        value.setValue(mapper.toJson(event));
        SignalParam<UnicodeStringValue> param = new SignalParam<>( "AUDIT_JSON", value );
        msg.addParam(param);
        sendSignal(msg);
    }

    public void sendSignal(SignalMessage msg) {
        try {
            Logger.info(msg.toString());
            // Every outgoing signal is logged first; send failures are only logged, so callers
            // cannot tell that a message was lost.
            messenger.send(MessageFactory.createSignalMessage(msg));
        } catch (RemoteException e) {
            Logger.error(e);
        }
    }

    protected void setMessenger( Messenger messenger) {
        // Every later send goes to the new Messenger, including replies sent from auth callbacks
        // already in progress.
        this.messenger = messenger;
    }

}
