/*
 * Runs the session layer over one signaling link. It is a state machine over IDLE, SETUP, OPEN and
 * CLEANUP that connects using a URI-form session handle, authenticates, answers peer requests and
 * hands signals not addressed to it to a listener. openSession enters SETUP and calls
 * attemptConnection, which builds a SignalLinkImpl with this instance as all five of its
 * listeners. Activation sends AUTH, and a peer connect request then moves the session to OPEN.
 * Link loss, inactivity and failure go through reopenSession, which either retries directly or
 * launches a reconnect activity whose result comes back as a broadcast to ReconnectReceiver.
 * Signals awaiting an answer wait in pendingSignals until a matching ACK or NAK arrives; chats and
 * the participant list are kept in SessionPreferences and ConfigCache, and each state change
 * stores the state's ordinal.
 */
package session;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;

import com.lannotia.aplistener.messages.ChatMessages;
import com.lannotia.aplistener.messages.GetQueryMessage;
import com.lannotia.aplistener.messages.Node;
import com.lannotia.aplistener.messages.Participants;
import com.lannotia.aplistener.messages.QueryNodeResult;
import com.lannotia.core.interfaces.Toast;
import com.att.rs.R;

import accessibilityservice.ScreenLayoutService;
import audit.DevAudit;
import permissions.BroadcastPermissions;
import app.config.ConnectConfig;
import chat.ChatCallback;
import connection.SignalLinkImpl;
import app.net.DeviceInfoBuilder;
import app.fields.AsciiStringValue;
import app.fields.RawBytesValue;
import app.fields.UInt16Value;
import app.fields.UnicodeStringValue;
import json.JsonHelper;
import session.SessionLayerEvents;
import events.SessionReleaseListener;
import link.InactivityListener;
import link.SignalLinkCallbacks;
import logging.Logger;
import app.session.SessionPreferences;
import messaging.QueryNode;
import app.reconnect.ReconnectActivity;
import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;
import app.support.ConfigCache;
import app.support.DeviceInfo;
import app.support.NetworkUtils;
import app.support.StringUtils;
import transport.LinkError;
import transport.TransportChannel;
import app.messages.DataType;
import ui.UiText;
import values.ShortValue;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements all five link callback interfaces, so one SignalLinkImpl can report data, inactivity,
 * deactivation, activation and failure here. The timer tasks and broadcast receivers below call
 * back into the same private transitions.
 */
public class SessionLayerInstance implements SignalLinkCallbacks.DataListener, InactivityListener, SignalLinkCallbacks.DeactivationListener, SignalLinkCallbacks.ActivationListener, SignalLinkCallbacks.FailureListener {
    ContentValues values = new ContentValues();
    public final Object lock;
    /**
     * Notified through sessionCreated each time transitionToOpen actually enters OPEN.
     */
    public SessionLayerEvents.SessionOpenListener openListener;
    /**
     * Notified through sessionReleased whenever transitionToIdle actually changes the state to
     * IDLE.
     */
    public SessionLayerEvents.SessionCloseListener idleListener;
    /**
     * Receives each signal whose destination is not this layer's address, plus any locally
     * addressed signal type that processMessage has no case for.
     */
    public SessionLayerEvents.SessionMessageListener relayListener;
    /**
     * Told sessionSuspended when an open session loses its link, or goes inactive outside a
     * detected voice call, before reopenSession runs.
     */
    public SessionReleaseListener suspendListener;
    /**
     * Current session state; every assignment in this class is followed by storing its ordinal in
     * SessionPreferences.
     */
    public SessionLayerEvents state;
    /**
     * Interval handed to the link when the session opens; it starts at 10 and is replaced by a
     * nonzero LINKKEEPALIVE value from the ACK to AUTH.
     */
    private int keepAliveInterval;
    /**
     * Set once by dispose(boolean), so teardown runs a single time.
     */
    private boolean disposed;
    /**
     * Cleared when the AUTH ACK proposes a keep-alive of 0; transitionToOpen then leaves the
     * link's keep-alive unset.
     */
    private boolean keepAliveEnabled;
    /**
     * Checked by attemptConnection, which moves to CLEANUP instead of connecting while it is
     * false.
     */
    AtomicBoolean canConnect;
    private Context context;
    private SignalLinkImpl signalLink;
    /**
     * URI-form handle given to openSession: attemptConnection parses host, port and scheme from
     * it, AUTH sends it as CONNECTIONIDENTIFIER, and rebuilt chat histories are tagged with it.
     */
    private String sessionIdentifier;
    /**
     * Set when reopenSession launches the reconnect activity for a breakup, so later breakups
     * don't launch it again; ReconnectReceiver clears it after a broadcast.
     */
    boolean reopenStarted;
    /**
     * True between the end activity's start and exit broadcasts; while it is true, reconnect
     * dialogs are not launched and reopenDialogPending is set instead.
     */
    boolean endActivityShown;
    /**
     * Marks a reconnect dialog that was deferred; ActivityReceiver launches it 3 s after the end
     * activity exits.
     */
    boolean reopenDialogPending;
    ReconnectReceiver reconnectReceiver;
    ActivityReceiver activityReceiver;
    /**
     * Runs the 2 s delayed relaunch of the reconnect dialog after a RESULT_FIRST_USER result.
     */
    Timer reopenTimer;
    /**
     * Waits in openSession and reopenSession until a network is available or the wait fails;
     * dispose and the remote-control disconnect broadcast cancel it.
     */
    private NetworkUtils connectionWaiter;
    /**
     * Fires CleanupTask 5 s after entering CLEANUP; transitionToIdle and dispose cancel it and set
     * it to null, so a later cleanup can schedule a fresh one.
     */
    private Timer cleanupTimer;
    /**
     * Fires SetupTask 180 s after entering SETUP; it is replaced on each entry to SETUP and
     * cancelled on OPEN, IDLE and dispose.
     */
    private Timer setupTimer;
    /**
     * Fires PopupExitTask 5 s after a setup timeout.
     */
    private Timer popupTimer;
    /**
     * Signals sent by this layer that expect an ACK or NAK, keyed by their own sequence. Incoming
     * replies are matched through their refSequence, and that removes the entry.
     */
    private ConcurrentHashMap<Short, SignalMessage> pendingSignals;
    /**
     * Published into ConfigCache under SESSION_CHAT_SENDER when the link activates, so that
     * outgoing chats and participant requests reach this instance.
     */
    private SessionLayerInstance.ChatListener chatSender;

    /**
     * Starts IDLE with keep-alive enabled at 10 and registers both broadcast receivers on the
     * given context; dispose unregisters them.
     */
    public SessionLayerInstance(Context context) {
        this.signalLink = null;
        this.state = SessionLayerEvents.IDLE;
        this.pendingSignals = new ConcurrentHashMap();
        this.keepAliveEnabled = true;
        this.keepAliveInterval = 10;
        this.reconnectReceiver = null;
        this.activityReceiver = null;
        this.reopenTimer = null;
        this.connectionWaiter = new NetworkUtils();
        this.chatSender = new SessionLayerInstance.ChatListener();
        this.disposed = false;
        this.reopenStarted = false;
        this.endActivityShown = false;
        this.reopenDialogPending = false;
        this.canConnect = new AtomicBoolean(true);
        this.lock = new Object();
        this.context = context;
        this.state = SessionLayerEvents.IDLE;
        // Stores the initial IDLE ordinal, as every later transition does with its new state.
        SessionPreferences.getInstance(context).setApSessionState(this.state.ordinal());
        // This filter takes the reconnect-status, remote-control, kill-cleanup and roam-status
        // actions; the activity receiver below gets a separate filter for the end activity's start
        // and exit.
        IntentFilter filter = new IntentFilter();
        if (this.reconnectReceiver == null) {
            filter.addAction("lannotia.reconnectstatus");
            filter.addAction("lannotia.remotecontrolcomm");
            filter.addAction("lannotia.apkillcleanup");
            filter.addAction("lannotia.AP_CONNECTION_ROAM_STATUS");
            // Priority only orders delivery among receivers of an ordered broadcast; the activity
            // filter uses the higher value 9999.
            filter.setPriority(999);
            this.reconnectReceiver = new SessionLayerInstance.ReconnectReceiver();
            // Passing the permission from BroadcastPermissions restricts this exported receiver to
            // senders that hold it.
            this.context.registerReceiver(this.reconnectReceiver, filter, BroadcastPermissions.getPermission(), null, Context.RECEIVER_EXPORTED);
        }

        if (this.activityReceiver == null) {
            filter = new IntentFilter();
            filter.addAction("lannotia.activityIntent.END_START");
            filter.addAction("lannotia.activityIntent.END_EXIT");
            filter.setPriority(9999);
            this.activityReceiver = new SessionLayerInstance.ActivityReceiver();
            this.context.registerReceiver(this.activityReceiver, filter, BroadcastPermissions.getPermission(), null, Context.RECEIVER_EXPORTED);
        }

    }

    /**
     * Handles signals addressed to this layer, choosing by signal type and replying straight on
     * signalLink; replies are created with -32768, the same address onDataReceived tests
     * destinations against. Any exception, including a cast failure from a parameter of an
     * unexpected type, reaches the outer catch, and the message is dropped after logging.
     */
    private void processMessage(SignalMessage message) {
        try {
            Logger.debug("SessionLayerInstance.processMessage  Called ", message.toString());
            SignalMessage signalReply;
            switch (message.signal) {
                case GET:
                    // GET is answered only in OPEN. In OPEN, a message without QUERY gets no reply
                    // at all, and a query that deserializes to null is only logged.
                    if (this.state == SessionLayerEvents.OPEN) {
                        if (message.hasParam("QUERY")) {
                            try {
                                // The QUERY text is deserialized into the list of requested nodes,
                                // which buildQueryResult answers slot by slot.
                                GetQueryMessage.Query query = GetQueryMessage.Query.deserialize(((UnicodeStringValue)message.getParam("QUERY").getValue()).getValue());
                                if (query != null) {
                                    GetQueryMessage.QueryResult result = this.buildQueryResult(query);
                                    if (result != null) {
                                        // The ACK carries the serialized result as QUERY_RESULT,
                                        // or an empty string when serialize returns null.
                                        signalReply = SignalMessage.createReply(message, (short)-32768);
                                        SignalParam param = new SignalParam(DataType.STRING_UNICODE);
                                        param.name = "QUERY_RESULT";
                                        String rv = result.serialize();
                                        ((UnicodeStringValue)param.value).setValue(rv != null ? rv : "");
                                        signalReply.addParam(param);
                                        signalReply.signal = SignalType.ACK;
                                        this.signalLink.send(signalReply);
                                    } else {
                                        Logger.error("Incorrect GET query message value");
                                        signalReply = SignalMessage.createReply(message, (short)-32768);
                                        SignalParam param = new SignalParam(DataType.STRING_UNICODE);
                                        param.name = "QUERY_RESULT";
                                        ((UnicodeStringValue)param.value).setValue("");
                                        signalReply.addParam(param);
                                        signalReply.signal = SignalType.ERROR;
                                        this.signalLink.send(signalReply);
                                    }
                                } else {
                                    Logger.error("Incorrect Query request param");
                                }
                            } catch (Exception e) {
                                Logger.exception(e);
                            }
                        }
                    } else {
                        // Outside OPEN, the GET is refused with a NAK whose CurrentState and
                        // DESCRIPTION name the current state.
                        signalReply = SignalMessage.createReply(message, (short)-32768);
                        signalReply.signal = SignalType.NAK;
                        SignalParam param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "CurrentState";
                        ((AsciiStringValue)param.value).setValue(this.state.toString());
                        signalReply.addParam(param);
                        param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "DESCRIPTION";
                        ((AsciiStringValue)param.value).setValue("Cannot Process GET in state  " + this.state.toString());
                        signalReply.addParam(param);
                        this.signalLink.send(signalReply);
                    }
                    break;
                case PEER_CONNECT_REQ:
                    // A peer connect request is accepted from IDLE or SETUP. The ACK goes out
                    // first, with VERSION 512 and the enabled audit tools, and only then does the
                    // session become OPEN, which hands keep-alive to the link.
                    if (this.state == SessionLayerEvents.IDLE || this.state == SessionLayerEvents.SETUP) {
                        signalReply = SignalMessage.createReply(message, (short)-32768);
                        signalReply.signal = SignalType.ACK;
                        SignalParam param = new SignalParam(DataType.UINT_16);
                        param.name = "VERSION";
                        ((UInt16Value)param.value).setValue(new ShortValue(512));
                        signalReply.addParam(param);
                        String enabledTools = DevAudit.getEnabledTools();
                        param = new SignalParam(DataType.STRING_UNICODE);
                        param.name = "DEV_AUDIT_ENABLED_TOOLS";
                        ((UnicodeStringValue)param.value).setValue(enabledTools);
                        signalReply.addParam(param);
                        this.signalLink.send(signalReply);
                        this.transitionToOpen();
                    } else {
                        // In any other state, such as OPEN or CLEANUP, the request is refused with
                        // a NAK and the state is left as it is.
                        signalReply = SignalMessage.createReply(message, (short)-32768);
                        signalReply.signal = SignalType.NAK;
                        SignalParam param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "CurrentState";
                        ((AsciiStringValue)param.value).setValue(this.state.toString());
                        signalReply.addParam(param);
                        param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "DESCRIPTION";
                        ((AsciiStringValue)param.value).setValue("Cannot Process PeerConnectRequest in state " + this.state.toString());
                        signalReply.addParam(param);
                        this.signalLink.send(signalReply);
                    }
                    break;
                case NAK:
                    // Any rejected pending request ends the session.
                    if (this.pendingSignals.containsKey(message.refSequence)) {
                        if (this.pendingSignals.get(message.refSequence).signal == SignalType.AUTH) {
                            Logger.debug("Authorization has been Rejected");
                        }
                        this.pendingSignals.remove(message.refSequence);
                        this.transitionToCleanup();
                    } else {
                        // A NAK whose reference is not pending, for example one arriving after an
                        // ACK already removed the entry, is only logged.
                        Logger.debug("Unexpected NAK");
                    }
                    break;
                case MESSAGE:
                    // Only MESSAGE signals with a MESSAGE_TYPE of 1 or 2 are handled; other types,
                    // and messages without a type, get no reply and are not stored.
                    if (message.hasParam("MESSAGE_TYPE")) {
                        SignalParam messageTypeParam = message.getParam("MESSAGE_TYPE");
                        // The type is read here, before the same parameter object is overwritten
                        // with 3 for the reply, so chatMessage.type keeps the incoming value.
                        short messageType = ((UInt16Value)messageTypeParam.value).getValue().shortValue();
                        if (messageType == 1 || messageType == 2) {
                            signalReply = SignalMessage.createReply(message, (short)-32768);
                            // The reply goes to destination 16384 as a MESSAGE whose MESSAGE_TYPE
                            // parameter is the incoming one, now holding 3.
                            signalReply.destination = 16384;
                            signalReply.signal = SignalType.MESSAGE;
                            ((UInt16Value)messageTypeParam.value).setIntValue(3);
                            signalReply.addParam(messageTypeParam);
                            ChatMessages.Chat chatMessage = new ChatMessages.Chat();
                            chatMessage.type = messageType;

                            try {
                                if (message.hasParam("FROM")) {
                                    SignalParam param = message.getParam("FROM");
                                    chatMessage.from = ((UInt16Value)param.value).getValue().shortValue();
                                    // The incoming FROM parameter object itself is renamed TO and
                                    // added to the reply, so the reply's TO carries the sender's
                                    // FROM value.
                                    param.name = "TO";
                                    signalReply.addParam(param);
                                }

                                if (message.hasParam("TO")) {
                                    chatMessage.to = ((UInt16Value)message.getParam("TO").value).getValue().shortValue();
                                }

                                if (message.hasParam("MESSAGE_ID")) {
                                    // MESSAGE_ID is copied into the reply unchanged, as the same
                                    // parameter object.
                                    SignalParam param = message.getParam("MESSAGE_ID");
                                    chatMessage.id = ((UnicodeStringValue)param.value).getValue();
                                    signalReply.addParam(param);
                                }

                                if (message.hasParam("PAYLOAD")) {
                                    SignalParam param = message.getParam("PAYLOAD");
                                    // PAYLOAD bytes are decoded as UTF-16LE, the encoding
                                    // buildChatSignal uses for outgoing text; for example the 4
                                    // bytes 68 00 69 00 become "hi".
                                    chatMessage.msgContent = new String(((RawBytesValue)param.value).getValue(), "UTF-16LE");
                                }

                                // The session history comes from ConfigCache. On a miss it is
                                // rebuilt from the serialized chats saved in SessionPreferences,
                                // in the Set's iteration order, and tagged with the current
                                // session handle.
                                ChatMessages chatMessages = (ChatMessages)ConfigCache.getObjectOrDefault("CHAT_MESSAGES_SESSION", null);
                                if (chatMessages == null) {
                                    chatMessages = new ChatMessages();
                                    chatMessages.handle = this.sessionIdentifier;
                                    Set<String> savedChatMessages = SessionPreferences.getInstance(this.context).getChatMessages();
                                    if (savedChatMessages.size() > 0) {
                                        ArrayList<ChatMessages.Chat> tmpChat = new ArrayList<>();

                                        for (String serializedChat : savedChatMessages) {
                                            tmpChat.add(ChatMessages.Chat.deserialize(serializedChat));
                                        }

                                        chatMessages.messages = tmpChat;
                                    }
                                }

                                // The new chat is saved to preferences and appended to the cached
                                // list; CHAT_MESSAGE_NEW holds it as the latest incoming chat.
                                SessionPreferences.getInstance(this.context).addChatMessage(chatMessage.serialize());
                                chatMessages.messages.add(chatMessage);
                                ConfigCache.setObject("CHAT_MESSAGES_SESSION", chatMessages);
                                ConfigCache.setObject("CHAT_MESSAGE_NEW", chatMessage);
                            } catch (Exception e) {
                                // A failure while decoding or storing the chat is caught here, so
                                // the reply below is still sent.
                                Logger.exception(e);
                            }

                            // The reply is sent whether or not storing succeeded, with a FROM of 0
                            // added last.
                            SignalParam param = new SignalParam(DataType.UINT_16);
                            param.name = "FROM";
                            ((UInt16Value)param.value).setIntValue(0);
                            signalReply.addParam(param);
                            this.signalLink.send(signalReply);
                        }
                    }
                    break;
                case ACK:
                    // The ACK is matched through refSequence to the signal this layer sent. Only
                    // AUTH and GET answers carry data used here; any other pending entry, such as
                    // a sent chat, is just removed.
                    if (this.pendingSignals.containsKey(message.refSequence)) {
                        SignalMessage signalSent = this.pendingSignals.get(message.refSequence);
                        if (signalSent.signal == SignalType.AUTH) {
                            Logger.debug("AUTH Signal");
                            // A LINKKEEPALIVE of 0 turns keep-alive off. Any other value, for
                            // example 30, enables it with that interval, which the link receives
                            // when transitionToOpen runs.
                            if (message.hasParam("LINKKEEPALIVE")) {
                                Logger.debug("AUTH Signal contains LinkKeepAlive");
                                SignalParam linkKeepaliveParam = message.getParam("LINKKEEPALIVE");
                                Logger.info("APL.SLI.processMessage Keep Alive Timer proposed from Server " + ((UInt16Value)linkKeepaliveParam.value).getValue().intValue());
                                if (((UInt16Value)linkKeepaliveParam.value).getValue().intValue() == 0) {
                                    this.keepAliveEnabled = false;
                                } else {
                                    this.keepAliveEnabled = true;
                                    this.keepAliveInterval = ((UInt16Value)linkKeepaliveParam.value).getValue().intValue();
                                }
                            }

                            // The AUTH ACK may also carry the participant list, which is stored
                            // the same way as a GET answer.
                            if (message.hasParam("QUERY_RESULT")) {
                                GetQueryMessage.QueryResult result = GetQueryMessage.QueryResult.deserialize(((UnicodeStringValue)message.getParam("QUERY_RESULT").getValue()).getValue());
                                if (result != null) {
                                    this.storeParticipants(result);
                                } else {
                                    Logger.error("Incorrect Get Response Received");
                                }
                            }

                            Logger.debug("Authorization ACK Accepted");
                        } else if (signalSent.signal == SignalType.GET && message.hasParam("QUERY_RESULT")) {
                            GetQueryMessage.QueryResult result = GetQueryMessage.QueryResult.deserialize(((UnicodeStringValue)message.getParam("QUERY_RESULT").getValue()).getValue());
                            if (result != null) {
                                this.storeParticipants(result);
                            } else {
                                Logger.error("Incorrect Get Response Received");
                            }
                        }

                        this.pendingSignals.remove(message.refSequence);
                    } else {
                        // An ACK whose reference isn't pending is only logged.
                        Logger.error("Unexpected ACK");
                    }
                    break;
                case PEER_DISCONNECT:
                    // A peer disconnect is refused outside OPEN and SETUP. When it is accepted,
                    // the ACK is sent before transitionToCleanup disconnects the link.
                    if (this.state != SessionLayerEvents.OPEN && this.state != SessionLayerEvents.SETUP) {
                        signalReply = SignalMessage.createReply(message, (short)-32768);
                        signalReply.signal = SignalType.NAK;
                        SignalParam param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "CurrentState";
                        ((AsciiStringValue)param.value).setValue(this.state.toString());
                        signalReply.addParam(param);
                        param = new SignalParam(DataType.STRING_ASCII);
                        param.name = "DESCRIPTION";
                        ((AsciiStringValue)param.value).setValue("Cannot Process PeerConnectRequest in state " + this.state.toString());
                        signalReply.addParam(param);
                        this.signalLink.send(signalReply);
                    } else {
                        signalReply = SignalMessage.createReply(message, (short)-32768);
                        signalReply.signal = SignalType.ACK;
                        this.signalLink.send(signalReply);
                        this.transitionToCleanup();
                    }
                    break;
                case ALERT:
                    // A changed participant list triggers a new GET for the participants node; its
                    // ACK then updates the stored list.
                    if (message.hasParam("PARTICIPANT_LIST_CHANGED")) {
                        String[] nodes = new String[]{Node.Name.Assist_Session_Collaboration_Participants};
                        this.requestNodes(nodes);
                    }
                    break;
                default:
                    // Locally addressed signal types with no case here, AUTH among them, are
                    // passed up unchanged.
                    this.forwardSignalUpwards(message);
            }
        } catch (Exception e) {
            Logger.error(" SessionLayerInstance.processMessage " + e);
        } finally {
            Logger.debug("SessionLayerInstance.processMessage Returns");
        }

    }

    /**
     * Builds one GET whose query has a fresh random reference id and one node entry with mode 0
     * per requested name. It is sent to destination 0 from this layer's address.
     */
    private void requestNodes(String[] nodes) {
        SignalMessage signalGet = new SignalMessage((short)-32768);
        signalGet.signal = SignalType.GET;
        signalGet.destination = 0;
        signalGet.source = -32768;
        SignalParam param = new SignalParam(DataType.STRING_UNICODE);
        param.name = "QUERY";
        GetQueryMessage.Query query = new GetQueryMessage.Query();
        query.referenceId = UUID.randomUUID().toString();
        // Example: the single participants name passed from an ALERT yields a one-element node
        // array.
        QueryNode[] queryNodes = new QueryNode[nodes.length];

        for(int i = 0; i < nodes.length; ++i) {
            QueryNode node = new QueryNode();
            node.name = nodes[i];
            node.mode = 0;
            queryNodes[i] = node;
        }

        query.nodes = queryNodes;
        // A null serialization is sent as an empty QUERY string.
        String rv = query.serialize();
        ((UnicodeStringValue)param.value).setValue(rv != null ? rv : "");
        signalGet.addParam(param);
        // sendSignal only sends in OPEN, but the entry is recorded either way, before the send so
        // that a quick answer finds it.
        this.pendingSignals.put(signalGet.sequence, signalGet);
        this.sendSignal(signalGet);
    }

    /**
     * Runs on the setup timer's thread 180 s after entering SETUP; a session that has already left
     * SETUP is left alone.
     */
    private void onSetupTimeout() {
        if (this.state == SessionLayerEvents.SETUP) {
            Logger.debug("APL.SLI.setUpTimer_Callback: Session Setup has expired. Transitioning to Idle");
            // The session goes IDLE at once; after 5 s the popup timer calls transitionToIdle
            // again, which returns early if the state is still IDLE, and the timer is released.
            this.popupTimer = new Timer();
            this.popupTimer.schedule(new SessionLayerInstance.PopupExitTask(), 5000L);
            this.transitionToIdle();
        }
    }

    /**
     * Moves to CLEANUP, tears down the link and leaves a 5 s timer to finish in IDLE. A call made
     * while already in CLEANUP returns without touching the timer or the link.
     */
    private void transitionToCleanup() {
        try {
            Logger.debug("SessionLayerInstance.transitionStateCleanup Called");
            if (this.state == SessionLayerEvents.CLEANUP) {
                return;
            }

            // A new timer is scheduled only when the field is null; transitionToIdle and dispose
            // are the places that reset it.
            if (this.cleanupTimer == null) {
                this.cleanupTimer = new Timer();
                this.cleanupTimer.schedule(new SessionLayerInstance.CleanupTask(), 5000L);
            }

            // The state changes before the link is disconnected, so a deactivation callback that
            // follows sees CLEANUP, and onLinkDeactivated then moves to IDLE without waiting for
            // the timer.
            this.state = SessionLayerEvents.CLEANUP;
            SessionPreferences.getInstance(this.context).setApSessionState(this.state.ordinal());
            if (this.signalLink != null) {
                this.signalLink.disconnect();
                this.signalLink.cleanup();
            }
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.transitionStateCleanup " + e);
            Logger.exception(e);
        } finally {
            Logger.debug("SessionLayerInstance.transitionStateCleanup Returns");
        }

    }

    /**
     * Ends the session: stores IDLE, clears the saved handle, the DR status and the saved connect
     * config, cancels both session timers and tells idleListener. A call made while already IDLE
     * does nothing, so repeated calls from timers and receivers have no further effect.
     */
    private void transitionToIdle() {
        try {
            if (this.state == SessionLayerEvents.IDLE) {
                return;
            }
            this.state = SessionLayerEvents.IDLE;
            SessionPreferences.getInstance(this.context).setApSessionState(this.state.ordinal());
            Logger.info("Updating database as normal disconnection - 0");
            SessionPreferences.getInstance(this.context).setSessionHandle(SessionPreferences.NO_HANDLE);
            SessionPreferences.getInstance(this.context).setDrStatus(false);
            SessionPreferences.getInstance(this.context).clearConnectConfig();

            // A failure while cancelling a timer is logged, and the release notice below still
            // goes out.
            try {
                if (this.cleanupTimer != null) {
                    this.cleanupTimer.cancel();
                    this.cleanupTimer = null;
                }

                if (this.setupTimer != null) {
                    this.setupTimer.cancel();
                    this.setupTimer = null;
                }
            } catch (Exception e) {
                Logger.exception(e);
            }

            if (this.idleListener != null) {
                this.idleListener.sessionReleased();
            }
            return;
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.transitionStateIdle " + e);
            Logger.exception(e);
        } finally {
            Logger.debug("SessionLayerInstance.transitionStateIdle Returns");
        }
    }

    /**
     * Enters OPEN after a peer connect request: ends the setup timeout, clears the DR status,
     * tells openListener and, if keep-alive is enabled, gives the link the interval from the AUTH
     * ACK or the default of 10.
     */
    private void transitionToOpen() {
        try {
            Logger.debug("SessionLayerInstance.transitionStateOpen Called");
            if (this.state == SessionLayerEvents.OPEN) {
                return;
            }

            this.state = SessionLayerEvents.OPEN;
            SessionPreferences.getInstance(this.context).setApSessionState(this.state.ordinal());
            Logger.debug("APL.SLI Transisted to Open state");

            if (this.setupTimer != null) {
                this.setupTimer.cancel();
                this.setupTimer = null;
            }

            SessionPreferences.getInstance(this.context).setDrStatus(false);

            if (this.openListener != null) {
                this.openListener.sessionCreated();
            }

            if (this.keepAliveEnabled) {
                Logger.info("APL.SLI.transitionStateOpen: KA on Signal Link Enabled " + this.keepAliveInterval);
                this.signalLink.setKeepAliveInterval(this.keepAliveInterval);
            } else {
                Logger.info("APL.SLI.transitionStateOpen: KA on Signal Link Disabled ");
            }

            Logger.debug("End");
            return;
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.transitionStateOpen " + e);
        } finally {
            Logger.debug("SessionLayerInstance.transitionStateOpen Returns");
        }

    }

    /**
     * Enters SETUP and starts the 180000 ms (3 minute) setup timeout. A call made while already in
     * SETUP returns early, leaving the running timer untouched.
     */
    private void transitionToSetup() {
        try {
            Logger.debug("SessionLayerInstance.transitionStateSetup Called");
            if (this.state == SessionLayerEvents.SETUP) {
                return;
            }

            this.state = SessionLayerEvents.SETUP;
            SessionPreferences.getInstance(this.context).setApSessionState(this.state.ordinal());
            Logger.debug("APL.SLI Transisted to Setup state");

            // Any earlier timer is cancelled first, so only one SetupTask is pending.
            try {
                if (this.setupTimer != null) {
                    this.setupTimer.cancel();
                    this.setupTimer = null;
                }
            } catch (Exception e) {
                Logger.exception(e);
            }

            if (this.setupTimer == null) {
                this.setupTimer = new Timer();
                this.setupTimer.schedule(new SessionLayerInstance.SetupTask(), 180000L);
            }
            return;
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.transitionStateSetup " + e);
            Logger.exception(e);
        } finally {
            Logger.debug("SessionLayerInstance.transitionStateSetup Returns");
        }
    }

    /**
     * Called from CleanupTask 5 s after CLEANUP began; if something else has already moved the
     * state on, it does nothing.
     */
    private void onCleanupTimeout() {
        if (this.state == SessionLayerEvents.CLEANUP) {
            this.transitionToIdle();
        }
    }

    /**
     * Replaces any existing link with a new SignalLinkImpl and connects to the host, port and
     * channel taken from sessionIdentifier. It moves to CLEANUP instead when canConnect is false,
     * or when the device is roaming while the stored roam status is 2.
     */
    private void attemptConnection() {
        int value = SessionPreferences.getInstance(this.context).getConnectionRoamStatus();
        // Example: roaming with status 1 still connects, roaming with status 2 does not, and a
        // device that isn't roaming connects whatever the status.
        if ((!DeviceInfo.isRoaming(this.context) || value != 2) && this.canConnect.get()) {
            try {
                Logger.debug("SessionLayerInstance.attemptCpConnection start");
                Logger.debug("sessionIdentifier", this.sessionIdentifier);
                // Uri.getPort returns -1 when the handle has no port, and that value reaches
                // connect as it is.
                Uri apidentifier = Uri.parse(this.sessionIdentifier);
                String host = apidentifier.getHost();
                int port = apidentifier.getPort();
                // A handle without a scheme makes getScheme return null, so trim throws and the
                // catch below moves to CLEANUP.
                String scheme = apidentifier.getScheme().trim();
                Logger.debug("scheme:", scheme);
                // The old link is closed and dropped before a new one is built, so only one link
                // is held at a time.
                if (this.signalLink != null) {
                    this.signalLink.close();
                    this.signalLink = null;
                }

                this.signalLink = new SignalLinkImpl();
                Logger.debug("activateDeadlink");
                // All listeners are set before connect, so activation, data, inactivity and
                // failure reports from the new link reach this instance.
                this.signalLink.deactivationListener = this;
                this.signalLink.activationListener = this;
                this.signalLink.failureListener = this;
                this.signalLink.dataListener = this;
                this.signalLink.inactivityListener = this;
                // The scheme is upper-cased with Locale.ENGLISH, so the enum lookup doesn't depend
                // on the device locale. For example "abc" becomes "ABC", and a name with no
                // matching TransportChannel constant throws IllegalArgumentException.
                TransportChannel transportChannel = Enum.valueOf(TransportChannel.class, scheme.toUpperCase(Locale.ENGLISH));
                Logger.debug("after EnumTransportChannel");
                this.signalLink.connect(this.context, apidentifier.getHost(), apidentifier.getPort(), this.sessionIdentifier, transportChannel);
                Logger.debug("SessionLayerInstance :host:" + host + "port:" + port);
                return;
            } catch (Exception e) {
                Logger.error("CP Connection Exception " + e);
                Logger.exception(e);
                // A handle that names no channel, or that can't be parsed, ends the session.
                this.transitionToCleanup();
                return;
            } finally {
                Logger.debug("SessionLayerInstance.attemptCpConnection end");
            }
        } else {
            Logger.info("SessionLayerInstance.attemptCpConnection Can't continue on Roaming");
            this.transitionToCleanup();
        }
    }

    /**
     * Hands a signal to relayListener unchanged. With no listener set the signal is dropped, and a
     * listener exception is logged rather than passed back to the caller.
     */
    private void forwardSignalUpwards(SignalMessage message) {
        try {
            Logger.info("Relay Signal Source : ", message.toString());

            if (this.relayListener != null) {
                this.relayListener.signalMessageReceived(message);
            }
            return;
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.forwardSignalUpwards " + e);
            Logger.exception(e);
        } finally {
            Logger.debug("SessionLayerInstance.forwardSignalUpwards Returns");
        }

    }

    /**
     * Answers a peer's GET. The result echoes the query's reference id and has one slot per
     * requested node; slots named for device capabilities or device information (matched ignoring
     * case) get status 200, format 1 and serialized data from DeviceInfoBuilder. Slots for any
     * other name stay null, so a query for capabilities plus an unknown name yields a two-slot
     * array whose second slot is null.
     */
    private GetQueryMessage.QueryResult buildQueryResult(GetQueryMessage.Query query) {
        QueryNode[] nodes = query.nodes;
        GetQueryMessage.QueryResult result = new GetQueryMessage.QueryResult();
        result.referenceId = query.referenceId;
        result.nodes = new QueryNodeResult[query.nodes.length];

        for(int i = 0; i < nodes.length; ++i) {
            if (nodes[i].name.equalsIgnoreCase(Node.Name.Assist_Device_Capabilities)) {
                QueryNodeResult info = new QueryNodeResult();
                info.name = Node.Name.Assist_Device_Capabilities;
                info.dataType = Node.DataType.Assist_Device_Capabilities;
                info.dataFormat = 1;
                info.statusCode = 200;
                info.data = DeviceInfoBuilder.getCapabilities(this.context).serialize();
                result.nodes[i] = info;
            }

            if (nodes[i].name.equalsIgnoreCase(Node.Name.Assist_Device_Information)) {
                QueryNodeResult info = new QueryNodeResult();
                info.name = Node.Name.Assist_Device_Information;
                info.dataType = Node.DataType.Assist_Device_Information;
                info.dataFormat = 1;
                info.statusCode = 200;
                info.data = DeviceInfoBuilder.getDeviceInformation(this.context).serialize();
                result.nodes[i] = info;
            }
        }

        return result;
    }

    /**
     * Keeps the participant list from a query result. Each node named for collaboration
     * participants with status 200 and format 1 is deserialized, saved as JSON in
     * SessionPreferences and cached under session.participants, where onChatReceived reads it; if
     * several match, the last one wins.
     */
    private void storeParticipants(GetQueryMessage.QueryResult result) {
        QueryNodeResult[] nodes = result.nodes;
        int count = nodes.length;

        for(int i = 0; i < count; ++i) {
            QueryNodeResult nodeResult = nodes[i];
            if (nodeResult.name.equalsIgnoreCase(Node.Name.Assist_Session_Collaboration_Participants) && nodeResult.statusCode == 200 && nodeResult.dataFormat == 1) {
                Participants participants = Participants.deserialize(nodeResult.data);
                JsonHelper jsonHelper = new JsonHelper();
                SessionPreferences.getInstance(this.context).setSessionParticipants(jsonHelper.toJson(participants));
                ConfigCache.setObject("session.participants", participants);
            }
        }

    }

    /**
     * Starts a session only from IDLE; in any other state the call is logged and ignored. It
     * enters SETUP before waiting for the network, so the 180 s setup timer is already running
     * during the wait, and a failed wait ends in CLEANUP.
     */
    public void openSession(String apsidentifier, Bundle extras) {
        if (this.state == SessionLayerEvents.IDLE) {
            this.sessionIdentifier = apsidentifier;
            this.transitionToSetup();
            if (!this.connectionWaiter.waitForConnection(this.context, extras)) {
                Logger.info("SessionLayerInstance.openSession Network unAvailable");
                this.transitionToCleanup();
                return;
            }

            // With the DR status set and the reconnect dialog disabled, the connection starts
            // directly. With the dialog enabled, the reconnect activity is launched with reboot
            // true and its RESULT_OK broadcast later calls attemptConnection; while the end
            // activity is showing, the launch is deferred through reopenDialogPending.
            if (SessionPreferences.getInstance(this.context).getDrStatus()) {
                Logger.debug("openSession DR entry");
                if (!this.context.getResources().getBoolean(R.bool.RECONNECT_ENABLE)) {
                    // The state is normally still SETUP here, so this call returns early and keeps
                    // the running timer.
                    this.transitionToSetup();
                    this.attemptConnection();
                } else if (!this.endActivityShown) {
                    Intent intent = new Intent();
                    intent.setClass(this.context, ReconnectActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("confirm", false);
                    intent.putExtra("reboot", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    this.context.startActivity(intent);
                } else {
                    this.reopenDialogPending = true;
                }
            } else {
                try {
                    Logger.debug("SessionLayerInstance.openSession start");
                    this.attemptConnection();
                } catch (Exception e) {
                    Logger.error("SessionLayerInstance.openSession" + e);
                } finally {
                    Logger.debug("SessionLayerInstance.openSession end");
                }
            }
        } else {
            Logger.error("APExceptopn e = Cannot Open Session in state:", this.state);
        }

    }

    /**
     * Recovers from link loss. It disconnects the current link, moves an IDLE session back to
     * SETUP, waits for the network using the connect config saved in SessionPreferences, then
     * retries or shows the reconnect activity; a failed wait, or a null status, ends in IDLE.
     */
    public void reopenSession(SessionLayerInstance.ConnectionStatus connStatus) {
        Logger.info("Connection status ", connStatus);

        try {
            if (this.signalLink != null) {
                // Only disconnect is called here; the link object stays until attemptConnection
                // closes and replaces it.
                this.signalLink.disconnect();
            }
        } catch (Exception e) {
            Logger.exception(e);
        }

        if (this.state == SessionLayerEvents.IDLE) {
            this.transitionToSetup();
        }

        // The saved config is ConnectConfig JSON turned back into a Bundle; with nothing saved, or
        // JSON that reads as null, the wait gets null extras.
        String savedConnectConfig = SessionPreferences.getInstance(this.context).getConnectConfig();
        Bundle extras = null;
        if (savedConnectConfig != null) {
            JsonHelper jsonHelper = new JsonHelper();
            ConnectConfig savedBundle = jsonHelper.fromJson(savedConnectConfig, ConnectConfig.class);
            if (savedBundle != null) {
                extras = savedBundle.toBundle();
            }
        }

        if (this.connectionWaiter.waitForConnection(this.context, extras)) {
            if (SessionLayerInstance.ConnectionStatus.ConnectionBreakup == connStatus || SessionLayerInstance.ConnectionStatus.ConnectionFailure == connStatus) {
                // With the reconnect dialog disabled, the retry first waits 3 s on the calling
                // thread; after the 15 s sleep in onLinkFailed, that puts 18 s between a failure
                // and the next attempt.
                if (!this.context.getResources().getBoolean(R.bool.RECONNECT_ENABLE)) {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        Logger.exception(e);
                    }
                } else {
                    // With the dialog enabled, a failure returns at once. A breakup launches the
                    // dialog with reboot false, defers it while the end activity shows, or, when a
                    // reopen has already started, returns at the next check; the retry is left to
                    // the dialog's result broadcast.
                    if (SessionLayerInstance.ConnectionStatus.ConnectionBreakup != connStatus) {
                        return;
                    }

                    if (!this.reopenStarted) {
                        if (!this.endActivityShown) {
                            // Marked before the launch, so a second breakup that arrives before
                            // any reconnect broadcast does not start another activity.
                            this.reopenStarted = true;
                            Logger.debug("reOpenSession");
                            Intent intent = new Intent();
                            intent.setClass(this.context, ReconnectActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("confirm", false);
                            intent.putExtra("reboot", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            this.context.startActivity(intent);
                            return;
                        }

                        this.reopenDialogPending = true;
                        return;
                    }

                    if (SessionLayerInstance.ConnectionStatus.ConnectionFailure != connStatus) {
                        return;
                    }
                }

                // Reached only with the dialog disabled: re-enter SETUP, which restarts the 180 s
                // timeout when the session was not already in SETUP, and connect again.
                this.transitionToSetup();
                this.attemptConnection();
                return;
            }

            Logger.debug("Going to IDLE status ", connStatus);
        } else {
            Logger.debug("Going to IDLE No network");
        }

        this.transitionToIdle();
    }

    /**
     * Sends a signal for a caller above this layer. It returns true only when the session is OPEN
     * with a link and send did not throw; otherwise it returns false, and nothing is sent unless
     * send itself threw.
     */
    public boolean sendSignal(SignalMessage message) {
        boolean rv = false;

        try {
            Logger.info("Relay Signal: ", message.toString());
            Logger.debug("SessionLayerInstance.SendSignal Called");
            if (this.state == SessionLayerEvents.OPEN && this.signalLink != null) {
                this.signalLink.send(message);
                return true;
            }
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.SendSignal " + e);
        } finally {
            Logger.debug("SessionLayerInstance.SendSignal Returns");
        }

        return rv;
    }

    /**
     * Entry point for each byte block from the link. The block is parsed into a new SignalMessage
     * and routed by destination: up to relayListener, or into processMessage when it is addressed
     * to -32768. A parse failure is logged and the block is dropped.
     */
    @Override
    public void onDataReceived(byte[] data) {
        try {
            Logger.debug("SessionLayerInstance.signalLink_OnDataReceived Called");
            SignalMessage message = new SignalMessage((short)-32768);
            message.parseBytes(data);
            if (message.destination != -32768) {
                this.forwardSignalUpwards(message);
            } else {
                this.processMessage(message);
            }
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.signalLink_OnDataReceived: " + e);
        } finally {
            Logger.debug("SessionLayerInstance.signalLink_OnDataReceived Returns");
        }

    }

    /**
     * On activation, publishes chatSender and starts authentication with an AUTH carrying VERSION
     * 512, the session handle as CONNECTIONIDENTIFIER, MODULEID -32768 and LINKTYPE Signal. The
     * AUTH is recorded in pendingSignals before sending, so its ACK can set keep-alive and
     * participants and its NAK can end the session.
     */
    @Override
    public void onLinkActivated(String connectionIdentifier) {
        try {
            ConfigCache.setObject("SESSION_CHAT_SENDER", this.chatSender);
            Logger.debug("SessionLayerInstance.signalLink_OnLinkActivated Called");
            SignalMessage message = new SignalMessage((short)-32768);
            message.signal = SignalType.AUTH;
            message.destination = 0;
            message.source = -32768;
            SignalParam versionSignalParam = new SignalParam(DataType.UINT_16);
            versionSignalParam.name = "VERSION";
            ShortValue version = new ShortValue(512);
            ((UInt16Value)versionSignalParam.value).setValue(version);
            SignalParam connectionIdSignalParam = new SignalParam(DataType.STRING_ASCII);
            connectionIdSignalParam.name = "CONNECTIONIDENTIFIER";
            ((AsciiStringValue)connectionIdSignalParam.value).setValue(this.sessionIdentifier);
            Logger.debug("Test" + this.sessionIdentifier);
            SignalParam moduleIdSignalParam = new SignalParam(DataType.UINT_16);
            moduleIdSignalParam.name = "MODULEID";
            // The version variable is reused for the module id Short.MIN_VALUE, which is -32768,
            // the same value used as this layer's address.
            version = new ShortValue(Short.MIN_VALUE);
            ((UInt16Value)moduleIdSignalParam.value).setValue(version);
            SignalParam linkTypeSignalParam = new SignalParam(DataType.STRING_ASCII);
            linkTypeSignalParam.name = "LINKTYPE";
            ((AsciiStringValue)linkTypeSignalParam.value).setValue("Signal");
            message.addParam(versionSignalParam);
            message.addParam(connectionIdSignalParam);
            message.addParam(moduleIdSignalParam);
            message.addParam(linkTypeSignalParam);
            this.pendingSignals.put(message.sequence, message);
            this.signalLink.send(message);
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.signalLink_OnLinkActivated: " + e);
            Logger.exception(e);
        } finally {
            Logger.debug("SessionLayerInstance.signalLink_OnLinkActivated Returns");
        }

    }

    /**
     * Acts on link silence only while OPEN. On mobile data outside LTE with a call ringing or off
     * hook, it waits 5 s and keeps the session; otherwise it reports a suspension and reopens as a
     * breakup.
     */
    @Override
    @SuppressLint({"MissingPermission", "WrongConstant"})
    public void onInactivityTimeout(long inactivityPeriod) {
        try {
            Logger.debug("APL.SLI.signalLink_OnLinkInactivityTimeout Called");
            if (this.state != SessionLayerEvents.OPEN) {
                return;
            }

            Logger.debug("APL.SLI.signalLink_OnLinkInactivityTimeout period: " + inactivityPeriod);
            ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean voiceCallNotActive = true;
            if (connectivityManager != null) {
                try {
                    // getType 0 is ConnectivityManager.TYPE_MOBILE, network type 13 is
                    // TelephonyManager.NETWORK_TYPE_LTE, and call states 1 and 2 are
                    // CALL_STATE_RINGING and CALL_STATE_OFFHOOK.
                    if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().getType() == 0 && telephonyManager != null && telephonyManager.getNetworkType() != 13 && (telephonyManager.getCallState() == 2 || telephonyManager.getCallState() == 1)) {
                        Thread.sleep(5000L);
                        Logger.info("APL.SLI.signalLink_OnLinkInactivityTimeout: VOICE CALL ACTIVE");
                        voiceCallNotActive = false;
                    }
                } catch (Exception e) {
                    Logger.exception(e);
                }
            }

            // sessionSuspended is reported first, then the thread pauses 500 ms before
            // reopenSession runs.
            if (voiceCallNotActive) {
                if (this.suspendListener != null) {
                    this.suspendListener.sessionSuspended();
                }

                Logger.debug("inactivitytimeout calling reopensession");
                Thread.sleep(500L);
                this.reopenSession(SessionLayerInstance.ConnectionStatus.ConnectionBreakup);
            }

            return;
        } catch (Exception e) {
            Logger.error("APL.SLI.signalLink_OnLinkInactivityTimeout: " + e);
        } finally {
            Logger.debug("APL.SLI.signalLink_OnLinkInactivityTimeout Returns");
        }

    }

    /**
     * Handles the link going down. IDLE and SETUP are left alone, OPEN becomes a suspended breakup
     * reopen, and any other state, such as CLEANUP, moves straight to IDLE without waiting out the
     * cleanup timer.
     */
    @Override
    public void onLinkDeactivated() {
        try {
            Logger.debug("SessionLayerInstance signalLink_OnLinkDeactivated Called state = " + this.state);
            if (this.state == SessionLayerEvents.IDLE) {
                Logger.debug("SessionState.IDLE");
                return;
            }

            if (this.state == SessionLayerEvents.OPEN) {
                Logger.debug("APL.SLI. Signal Link Deactivated calling reopensession");
                if (this.suspendListener != null) {
                    Logger.debug("moving to sessionSuspended");
                    this.suspendListener.sessionSuspended();
                }

                this.reopenSession(SessionLayerInstance.ConnectionStatus.ConnectionBreakup);
            } else if (this.state != SessionLayerEvents.SETUP) {
                Logger.debug("moving to SessionState.IDLE");
                this.transitionToIdle();
            }
            return;
        } catch (Exception e) {
            Logger.error("SessionLayerInstance.signalLink_OnLinkDeactivated: " + e);
        } finally {
            Logger.debug("SessionLayerInstance.signalLink_OnLinkDeactivated Returns");
        }

    }

    /**
     * Handles a failed link. Nothing happens in IDLE, and a SecurityException ends the session in
     * IDLE at once; any other error waits 15 s and, if the session is still in SETUP, reopens with
     * ConnectionFailure.
     */
    @Override
    public void onLinkFailed(LinkError error) {
        try {
            Logger.debug("APL.SLI.SignalLinkFailed called  state = " + this.state.toString());
            if (this.state == SessionLayerEvents.IDLE) {
                return;
            }
            Logger.debug("errmsg = ", error);
            if (error == LinkError.SecurityException) {
                Logger.debug("Transisiton to Idle bcz of SECURITY_EXCEPTION");
                this.transitionToIdle();
                return;
            }
            // The 15 s sleep blocks the thread that reported the failure; a session that reaches
            // another state in the meantime is left as it is.
            Thread.sleep(15000L);
            if (this.state == SessionLayerEvents.SETUP) {
                Logger.debug("APL.SLI.SignalLinkFailed calling reopensession");
                this.reopenSession(SessionLayerInstance.ConnectionStatus.ConnectionFailure);
            }
            return;
        } catch (Exception e) {
            Logger.error("APL.SLI.SignalLinkFailed: " + e);
        } finally {
            Logger.debug("APL.SLI.SignalLinkFailed ends");
        }

    }

    /**
     * Public teardown: closes the link and timers through dispose(true), cancels any network wait
     * and unregisters the two receivers registered by the constructor.
     */
    public void dispose() {
        this.dispose(true);
        if (this.connectionWaiter != null) {
            this.connectionWaiter.cancel();
        }

        if (this.reconnectReceiver != null) {
            this.context.unregisterReceiver(this.reconnectReceiver);
        }

        if (this.activityReceiver != null) {
            this.context.unregisterReceiver(this.activityReceiver);
        }

    }

    /**
     * Runs the release work once. disposed is set in finally, so even a failing close marks the
     * instance disposed and later calls do nothing; with disposing false nothing is released and
     * disposed stays false.
     */
    protected void dispose(boolean disposing) {
        if (!this.disposed) {
            Logger.debug("SessionLayerInstance.dispose start");
            if (disposing) {
                try {
                    if (this.signalLink != null) {
                        this.signalLink.close();
                        this.signalLink = null;
                    }

                    if (this.setupTimer != null) {
                        this.setupTimer.cancel();
                        this.setupTimer = null;
                    }

                    if (this.cleanupTimer != null) {
                        this.cleanupTimer.cancel();
                        this.cleanupTimer = null;
                    }

                    this.pendingSignals.clear();
                } catch (Exception e) {
                    Logger.error("APL.SLI.dispose: " + e.getMessage());
                } finally {
                    this.disposed = true;
                }
            }
        }

    }

    /**
     * Reason passed to reopenSession: ConnectionFailure comes from onLinkFailed while in SETUP,
     * and ConnectionBreakup comes from an inactivity timeout or a deactivation while OPEN.
     */
    enum ConnectionStatus {
        ConnectionFailure,
        ConnectionBreakup
    }

    /**
     * Timer task for the 5 s cleanup deadline. Exceptions are swallowed, so none escape into the
     * Timer thread, which an uncaught exception would end.
     */
    class CleanupTask extends TimerTask {
        @Override
        public void run() {
            try {
                SessionLayerInstance.this.onCleanupTimeout();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Timer task for the 180 s setup deadline, swallowing exceptions in the same way.
     */
    class SetupTask extends TimerTask {
        @Override
        public void run() {
            try {
                SessionLayerInstance.this.onSetupTimeout();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Outgoing chat path, reached through the SESSION_CHAT_SENDER entry in ConfigCache; it turns
     * chats into MESSAGE signals and keeps the local history.
     */
    private class ChatListener implements ChatCallback {
        private ChatListener() {
        }

        /**
         * Asks the peer for the participant list; the ACK to that GET stores it for broadcasts.
         */
        @Override
        public void onParticipantsNeeded() {
            String[] nodes = new String[]{Node.Name.Assist_Session_Collaboration_Participants};
            SessionLayerInstance.this.requestNodes(nodes);
        }

        // Only text chats that carry an id and content produce a signal; everything else yields null.
        private SignalMessage buildChatSignal(ChatMessages.Chat chat) {
            // Checks run in order, each adding its parameter once it passes: FROM must be 0, TO
            // nonzero, type 1 to 4, MESSAGE_ID non-empty, and only type 1 with non-empty text
            // returns a signal. Example: from 0, to 5, type 1, id a1 and text "hi" give a 4-byte
            // payload; the same chat with type 2 passes the range check yet yields null.
            SignalMessage rv = new SignalMessage((short)-32768);
            rv.signal = SignalType.MESSAGE;
            rv.destination = 0;
            rv.source = -32768;
            if (chat.from != 0) {
                return null;
            } else {
                SignalParam param = new SignalParam(DataType.UINT_16);
                param.name = "FROM";
                ((UInt16Value)param.value).setIntValue(chat.from);
                rv.addParam(param);
                if (chat.to == 0) {
                    return null;
                } else {
                    param = new SignalParam(DataType.UINT_16);
                    param.name = "TO";
                    ((UInt16Value)param.value).setIntValue(chat.to);
                    rv.addParam(param);
                    if (chat.type >= 1 && chat.type <= 4) {
                        param = new SignalParam(DataType.UINT_16);
                        param.name = "MESSAGE_TYPE";
                        ((UInt16Value)param.value).setIntValue(chat.type);
                        rv.addParam(param);
                        if (StringUtils.isNotEmpty(chat.id)) {
                            param = new SignalParam(DataType.STRING_UNICODE);
                            param.name = "MESSAGE_ID";
                            ((UnicodeStringValue)param.value).setValue(chat.id);
                            rv.addParam(param);
                            if (chat.type == 1 && StringUtils.isNotEmpty(chat.msgContent)) {
                                param = new SignalParam(DataType.ARRAY_RAWBYTE);
                                param.name = "PAYLOAD";
                                ((RawBytesValue)param.value).setExtra(chat.msgContent.getBytes(Charset.forName("utf-16le")));
                                rv.addParam(param);
                                return rv;
                            }
                        }
                    }

                    return null;
                }
            }
        }

        /**
         * Sends a chat and records it. A TO of -1 addresses every participant cached under
         * session.participants by storeParticipants; with no cached list, nothing is sent. Each
         * built signal is recorded in pendingSignals and sent straight on signalLink, not through
         * the OPEN check in sendSignal.
         */
        @Override
        public void onChatReceived(ChatMessages.Chat chat) {
            SignalMessage message;
            if (chat.to == -1) {
                Participants participants = (Participants)ConfigCache.getObjectOrDefault("session.participants", null);
                if (participants != null && participants.participants != null) {
                    Participants.Participant[] participantList = participants.participants;
                    int count = participantList.length;

                    for(int i = 0; i < count; ++i) {
                        Participants.Participant participant = participantList[i];
                        // chat.to is set for each participant's signal, and back to -1 after the
                        // loop, so the history keeps the chat as sent to all.
                        chat.to = (short)participant.id;
                        // Participant id 0 is skipped; buildChatSignal would reject a TO of 0
                        // anyway.
                        if (participant.id != 0) {
                            message = this.buildChatSignal(chat);
                            if (message != null) {
                                SessionLayerInstance.this.pendingSignals.put(message.sequence, message);
                                SessionLayerInstance.this.signalLink.send(message);
                            }
                        }
                    }
                    chat.to = -1;
                }
            } else {
                message = this.buildChatSignal(chat);
                if (message != null) {
                    SessionLayerInstance.this.pendingSignals.put(message.sequence, message);
                    SessionLayerInstance.this.signalLink.send(message);
                }
            }

            // The chat joins the history whether or not a signal was built or sent, through the
            // same cache-or-preferences rebuild used for incoming chats; unlike incoming chats,
            // CHAT_MESSAGE_NEW is not updated.
            ChatMessages chatMessages = (ChatMessages)ConfigCache.getObjectOrDefault("CHAT_MESSAGES_SESSION", null);
            if (chatMessages == null) {
                chatMessages = new ChatMessages();
                chatMessages.handle = SessionLayerInstance.this.sessionIdentifier;
                Set<String> savedChatMessages = SessionPreferences.getInstance(SessionLayerInstance.this.context).getChatMessages();
                if (savedChatMessages.size() > 0) {
                    ArrayList<ChatMessages.Chat> tmpChat = new ArrayList<>();

                    for (String serializedChat : savedChatMessages) {
                        tmpChat.add(ChatMessages.Chat.deserialize(serializedChat));
                    }

                    chatMessages.messages = tmpChat;
                }
            }

            SessionPreferences.getInstance(SessionLayerInstance.this.context).addChatMessage(chat.serialize());
            chatMessages.messages.add(chat);
            ConfigCache.setObject("CHAT_MESSAGES_SESSION", chatMessages);
        }
    }

    /**
     * Fires 5 s after a setup timeout: stops its own timer, clears the field and calls
     * transitionToIdle.
     */
    private class PopupExitTask extends TimerTask {
        private PopupExitTask() {
        }

        @Override
        public void run() {
            try {
                SessionLayerInstance.this.popupTimer.cancel();
                SessionLayerInstance.this.popupTimer = null;
                SessionLayerInstance.this.transitionToIdle();
            } catch (Exception e) {
                Logger.error("APL.SLI.popupExit: " + e);
            }

        }
    }

    /**
     * Tracks whether the end activity is on screen from its start and exit broadcasts, and
     * launches a deferred reconnect dialog once it has gone.
     */
    private class ActivityReceiver extends BroadcastReceiver {
        private ActivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("##Received Activity intent");
            String action = intent.getAction();
            if (action.equalsIgnoreCase("lannotia.activityIntent.END_START")) {
                Logger.debug("End Activity Started");
                SessionLayerInstance.this.endActivityShown = true;
            } else if (action.equalsIgnoreCase("lannotia.activityIntent.END_EXIT")) {
                Logger.debug("End Activity Ended");
                SessionLayerInstance.this.endActivityShown = false;
                Logger.debug("End Activity Ended showreopenDialog = ", SessionLayerInstance.this.reopenDialogPending);
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                            Logger.exception(e);
                        }

                        if (SessionLayerInstance.this.reopenDialogPending && !SessionLayerInstance.this.endActivityShown) {
                            SessionLayerInstance.this.reopenDialogPending = false;
                            Logger.debug("showreopenDialog");
                            Intent reIntent = new Intent();
                            reIntent.setClass(SessionLayerInstance.this.context, ReconnectActivity.class);
                            reIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            reIntent.putExtra("confirm", false);
                            reIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            // reboot follows the DR status, so a dialog deferred by openSession
                            // still leads a RESULT_OK to connect without re-entering SETUP.
                            if (SessionPreferences.getInstance(SessionLayerInstance.this.context).getDrStatus()) {
                                reIntent.putExtra("reboot", true);
                            } else {
                                reIntent.putExtra("reboot", false);
                            }

                            SessionLayerInstance.this.context.startActivity(reIntent);
                        }

                    }
                })).start();
            }

        }
    }

    /**
     * Handles reconnect results, remote-control disconnects and kill-cleanup broadcasts. A
     * roam-status broadcast matches no branch and only clears reopenStarted; a remote-control
     * broadcast flagged rc_only or diagnos_only returns early and leaves it set.
     */
    private class ReconnectReceiver extends BroadcastReceiver {
        private ReconnectReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("##Received intent");
            String action = intent.getAction();
            if (action.equalsIgnoreCase("lannotia.roamingstate")) {
                // Roaming state changes need no handling here.
            } else if (action.equalsIgnoreCase("lannotia.reconnectstatus")) {
                Logger.debug("Received intent RECONNECT_RESULT");

                if (intent.hasExtra("status")) {
                    switch (intent.getExtras().getInt("status")) {
                        // RESULT_OK: the user chose to reconnect. With reboot set, the connection is
                        // attempted without entering SETUP, because openSession already did;
                        // otherwise SETUP restarts the 180 s timer.
                        case Activity.RESULT_OK:
                            SessionLayerInstance.this.reopenDialogPending = false;
                            if (intent.getExtras().getBoolean("reboot")) {
                                try {
                                    Logger.debug("SessionLayerInstance.openSession start");
                                    SessionLayerInstance.this.attemptConnection();
                                } catch (Exception e) {
                                    Logger.error("", "SessionLayerInstance.openSession", e);
                                    Logger.exception(e);
                                } finally {
                                    Logger.debug("", "SessionLayerInstance.openSession end");
                                }
                            } else {
                                Logger.info("APL.SLI reOpenSession in OnActivityResult");
                                SessionLayerInstance.this.transitionToSetup();
                                SessionLayerInstance.this.attemptConnection();
                            }
                            break;
                        // RESULT_CANCELED: the user ended the session, so it goes to IDLE after the notice.
                        case Activity.RESULT_CANCELED:
                            SessionLayerInstance.this.reopenDialogPending = false;
                            Logger.debug("close the application");

                            try {
                                Toast.show(SessionLayerInstance.this.context, String.format("%s %s", UiText.PRODUCT_NAME.getText(SessionLayerInstance.this.context), UiText.ENDED.getText(SessionLayerInstance.this.context)), Gravity.BOTTOM);
                            } catch (Exception e) {
                                Logger.exception(e);
                            }

                            SessionLayerInstance.this.transitionToIdle();
                            break;
                        // RESULT_FIRST_USER: the dialog is shown again after 2 s, or deferred while the end
                        // activity is on screen.
                        case Activity.RESULT_FIRST_USER:
                            Logger.debug("RESULT_FIRST_USER Entry");
                            if (!SessionLayerInstance.this.endActivityShown) {
                                Logger.debug("RESULT_FIRST_USER timer started");
                                // The timer checks endActivityShown again when it fires; if the
                                // end activity started in the meantime, the dialog is deferred
                                // instead.
                                SessionLayerInstance.this.reopenTimer = new Timer();
                                SessionLayerInstance.this.reopenTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Logger.debug("RESULT_FIRST_USER timer entry openedEndDialog = ", SessionLayerInstance.this.endActivityShown);
                                        if (!SessionLayerInstance.this.endActivityShown) {
                                            Logger.debug("RESULT_FIRST_USER");
                                            Intent intent = new Intent();
                                            intent.setClass(SessionLayerInstance.this.context, ReconnectActivity.class);
                                            intent.putExtra("confirm", false);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            if (SessionPreferences.getInstance(SessionLayerInstance.this.context).getDrStatus()) {
                                                intent.putExtra("reboot", true);
                                            } else {
                                                intent.putExtra("reboot", false);
                                            }

                                            SessionLayerInstance.this.context.startActivity(intent);
                                        } else {
                                            SessionLayerInstance.this.reopenDialogPending = true;
                                        }

                                    }
                                }, 2000L);
                            } else {
                                SessionLayerInstance.this.reopenDialogPending = true;
                            }
                            break;
                        default:
                            // Any other status only clears the deferred-dialog flag.
                            SessionLayerInstance.this.reopenDialogPending = false;
                    }
                } else {
                    // A result without a status extra is handled as an ended session: the ended
                    // notice is shown, the ScreenLayoutService instance, if present, disables
                    // itself, and the state goes to IDLE.
                    Logger.debug("intent doesn't has extras");

                    try {
                        Toast.show(SessionLayerInstance.this.context, String.format("%s %s", UiText.PRODUCT_NAME.getText(SessionLayerInstance.this.context), UiText.ENDED.getText(SessionLayerInstance.this.context)), Gravity.BOTTOM);
                        if (ScreenLayoutService.getInstance() != null) {
                            ScreenLayoutService.getInstance().disableSelf();
                        }
                    } catch (Exception e) {
                        Logger.exception(e);
                    }

                    SessionLayerInstance.this.transitionToIdle();
                }
            } else if (action.equalsIgnoreCase("lannotia.remotecontrolcomm")) {
                String operation = intent.getExtras().getString("operation");
                if (intent.hasExtra("rc_only") && intent.getBooleanExtra("rc_only", false)) {
                    return;
                }

                if (intent.hasExtra("diagnos_only") && intent.getBooleanExtra("diagnos_only", false)) {
                    return;
                }

                // A disconnect is acted on only while ConfigCache marks the session as suspended;
                // it then cancels any network wait by connectionWaiter and ends the session in
                // IDLE.
                if (operation.equalsIgnoreCase("disconnect") && ConfigCache.getBoolean("SESSION_SUSPENDED")) {
                    Logger.debug("Cleaning Application since user ended session in suspended state");
                    SessionLayerInstance.this.connectionWaiter.cancel();
                    SessionLayerInstance.this.transitionToIdle();
                }
            } else if (action.equalsIgnoreCase("lannotia.apkillcleanup")) {
                // A kill-cleanup broadcast moves to CLEANUP, which disconnects the link and
                // reaches IDLE after the 5 s timer.
                SessionLayerInstance.this.transitionToCleanup();
            }

            // Cleared after each broadcast that reaches this point, so the next breakup can launch
            // the reconnect activity again.
            SessionLayerInstance.this.reopenStarted = false;
        }
    }
}
