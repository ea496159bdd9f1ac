/*
 * Keeps one bound Android service per tool module and relays SignalMessages between it and the
 * session layer through a ToolListener. bindTool stores the request and binds. onServiceConnected
 * then registers a Messenger backed by the connection's LooperThread, forwards the stored request,
 * and moves the connection from pendingConnections to connections in SETUP. Replies arrive on the
 * looper thread in handleMessage: signal messages go to onResponse, which matches ACK and NAK by
 * refSequence against pendingMessages and either opens or releases the connection, while bearer
 * bytes go to the setup requester as BoS. disconnect and disconnectByUser pass through CLEANUP
 * with a 15 second timeout task before releaseTool returns the state to IDLE.
 */
package app.asl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Gravity;

import com.lannotia.core.interfaces.Toast;

import activitydump.TaskInfo;

import enrollment.LooperThread;

import app.fields.ByteArrayValue;
import app.fields.AsciiStringValue;
import app.fields.UInt16Value;

import logging.Logger;

import app.messages.DataType;
import app.messages.MessageFactory;

import permissions.BroadcastPermissions;

import app.signal.SignalMessage;
import app.signal.SignalParam;
import app.signal.SignalType;

import app.support.ConfigCache;

import app.tasks.DelayedTask;
import app.tasks.TaskQueue;

import tool.service.ToolService;
import tool.service.ToolServiceIntents;

import ui.UiText;

import values.ShortValue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Represents a bi-directional connection of SignalMessages
 * between the service module and an opened module
 */
public class ToolConnection implements ServiceConnection, LooperThread.MessageListener
{
    /**
     * Static map, shared by every instance and read by the hub to route messages, of connections
     * whose service has connected and been sent the stored request. Entries are added in
     * onServiceConnected and removed by releaseTool (unless the service died) or by unbindTool.
     */
    protected static final ConcurrentHashMap<Short, ToolConnection> connections = new ConcurrentHashMap<Short, ToolConnection>();
    /**
     * Connections whose bindService call succeeded but whose onServiceConnected has not run yet.
     * The hub sleeps while this map is non-empty before it tears tools down.
     */
    protected static final ConcurrentHashMap<Short, ToolConnection> pendingConnections = new ConcurrentHashMap<Short, ToolConnection>();

    public short moduleId;
    ToolConnection.ToolState state;
    /**
     * Requests awaiting a tool reply, keyed by the sequence of the message sent to the tool and
     * valued by the request as it arrived, so a reply can be readdressed to its requester. The
     * synchronized blocks on remove lock the same monitor that Hashtable's own methods use.
     */
    private final Hashtable<Integer, SignalMessage> pendingMessages = new Hashtable<Integer, SignalMessage>();
    private Messenger serviceMessenger = null;
    private LooperThread messageThread = null;
    private Messenger remoteMessenger = null;
    private ToolService toolService = null;
    private Context context = null;
    /**
     * Set in every outcome of onServiceConnected and cleared in onServiceDisconnected. It gates
     * each unbindService call.
     */
    private AtomicBoolean bound = new AtomicBoolean(false);
    private ToolConnection.ToolListener toolListener = null;
    /**
     * Static, so it holds the id from the most recent TaskQueue.submit made by any instance. It
     * starts at -1, meaning nothing was submitted.
     */
    private static int requestTaskId = -1;
    /**
     * Sequence of the request handed to bindTool. onServiceConnected uses it later to look up the
     * request it must forward, or to report on when binding fails.
     */
    int lastRequestId = 0;
    /** The address that requested the tool, where its bearer data goes. */
    private short peer = 0;

    /**
     * Run by the delayed task from startTimeout after 15000 ms. If nothing released the tool
     * first, it releases it and removes it from connections; on an IDLE connection it does
     * nothing.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            releaseTool(false);
        }
    };

    /**
     * Lifecycle states of a tool connection
     */
    public enum ToolState
    {
        IDLE, SETUP, OPEN, SUSPEND, CLEANUP
    }

    public static interface ToolListener {
        void onToolStateChanged(final int moduleId, final ToolState state);
        void onToolMessage(final SignalMessage message);
    }
    /**
     * Create a connection for the given module and start its message thread
     * @param ctxt
     * @param moduleId
     * @param toolListener
     */
    protected ToolConnection(final Context ctxt, short moduleId, final ToolListener toolListener) {
        // The constructor puts the connection in neither map; bindTool and onServiceConnected do
        // that.
        state = ToolState.IDLE;
        this.moduleId = moduleId;
        context = ctxt;
	    this.toolListener = toolListener;
        // The looper's handler backs the messenger given to the tool service in
        // onServiceConnected, so the thread has to be started before any bind completes.
        messageThread = new LooperThread(this);
        messageThread.start();
    }

    /**
     * Actually handle the response from a ToolService module
     * and forward as necessary
     * @param message
     */
    private void onResponse(final SignalMessage message) {
        Logger.debug(message.toString());
        // Messages with a destination other than -32768 are relayed to the hub with this
        // connection's MODULEID added. The rest are treated as replies to this connection.
        if (message.destination != -32768) {
            /**
             * This message is intended for the session layer
             */
            SignalParam p = new SignalParam(DataType.UINT_16);
            p.name = "MODULEID";
            ((UInt16Value) p.value).setValue(new ShortValue(moduleId));
            message.addParam(p);
            toolListener.onToolMessage(message);
        }
        else {
            /**
             * Tool module has responded to us
             */
            switch (message.signal) {
                case ACK:
                case NAK:
                    // A reply's refSequence is the sequence of the message sent to the tool, which
                    // is the key used in startSetup, bindTool, disconnect and disconnectByUser.
                    if (!pendingMessages.containsKey((int) message.refSequence)) {
                        /** Not a reply to one of our requests: ignore it */
                        return;
                    }
                    else {
                        SignalMessage reqMsg = pendingMessages.get(((int) message.refSequence));
                        // Readdresses the reply from -32768 to the original requester. Example: a
                        // request with source 7 and sequence 12 is stored under key 40 because the
                        // copy sent to the tool carried sequence 40; a reply with refSequence 40
                        // leaves here with refSequence 12 and destination 7.
                        message.refSequence = reqMsg.sequence;
                        message.source = -32768;
                        message.destination = reqMsg.source;
                        SignalParam p = new SignalParam(DataType.UINT_16);
                        p.name = "MODULEID";
                        ((UInt16Value) p.value).setValue(new ShortValue(moduleId));
                        message.addParam(p);
                        if (reqMsg.signal == SignalType.TOOL_SVC_REQ) {
                            // A reply to a setup request only counts while the connection is in
                            // SETUP; otherwise it is dropped and the state does not change.
                            if (state != ToolState.SETUP) {
                                /** Did not request a setup operation
                                 * bail out
                                 */
                                break;
                            }
                            /** Pass back the response message to the
                             * source
                             */
                            if (reqMsg.source != -32768) {
                                // Requests this connection built itself carry source -32768, so no
                                // reply is relayed for them.
                                toolListener.onToolMessage(message);
                            }
                            /** Clean our message queue**/
                            synchronized (pendingMessages) {
                                pendingMessages.remove((int) message.refSequence);
                            }
                            if (message.signal == SignalType.ACK) {
                                // The requester's address becomes peer, so bearer data the tool
                                // sends later is delivered to it.
                                peer = reqMsg.source;
                                state = ToolState.OPEN;
                                toolListener.onToolStateChanged(moduleId, state);
                                break;
                            }
                            else if (message.signal != SignalType.NAK) {
                                break;
                            }
                            /** Operation rejected: fall through to the state reset */
                        }
                        else {
                            // Outside setup, only a reply to TOOL_SVC_DISCONNECT received while
                            // the state is CLEANUP goes on to release the tool.
                            if (reqMsg.signal != SignalType.TOOL_SVC_DISCONNECT || state != ToolState.CLEANUP) {
                                break;
                            }
                            if (reqMsg.source != -32768) {
                                toolListener.onToolMessage(message);
                            }
                            synchronized(pendingMessages) {
                                pendingMessages.remove((int) message.refSequence);
                            }
                        }
                        // Reached by a NAK to a setup request or by an accepted disconnect reply.
                        // Both release the tool and drop it from connections.
                        releaseTool(false);
                        break;
                    }
                // Only ACK and NAK are handled; any other signal addressed to the connection is
                // dropped.
                default:
                /**
                 * The rest of the message signal types are of not interest to the connection
                 */
                    break;
            }
        }
	    return;
    }

    /**
     * Helper method to send error nak message back to the session layer
     * @param message
     * @param moduleId
     */
    private void sendError(final SignalMessage message, short moduleId, final SignalParam... params) {
        // The NAK is built by createReply from the failed request. MODULEID comes first, then the
        // extra params in the order given.
        final SignalMessage nak = SignalMessage.createReply(message, (short) -32768);
        nak.signal = SignalType.NAK;
        SignalParam p = new SignalParam(DataType.UINT_16);
        p.name = "MODULEID";
        ((UInt16Value)p.value).setValue(new ShortValue(moduleId & 0xFFFF));
        nak.addParam(p);
        for (final SignalParam param : params) {
            nak.addParam(param);
        }
        toolListener.onToolMessage(nak);
    }

    /**
     * Release the tool after its service went away and tell the session layer
     */
    private void resetToIdle() {
        // The state is read before releaseTool sets it to IDLE, so the alert only goes out when
        // the tool was lost while OPEN or SETUP.
        final ToolState previousState = state;
        // With serviceDied true, the entry stays in connections.
        releaseTool(true);
        if ((previousState == ToolState.OPEN) || (previousState == ToolState.SETUP)) {
             /**
             * Tool's gone bye bye... ring through to the session layer as well
             */
            SignalMessage signalMessage = new SignalMessage((short) -32768);
            signalMessage.signal = SignalType.ALERT;
            // The alert goes to destination 0 through the listener and carries LINKSTATE and
            // MODULEID.
            signalMessage.destination = 0;
            signalMessage.source = -32768;
            SignalParam p = new SignalParam(DataType.UINT_16);
            p.name = "LINKSTATE";
            ((UInt16Value) p.value).setValue(new ShortValue((short) 9));
            signalMessage.addParam(p);
            
            p = new SignalParam(DataType.UINT_16);
            p.name = "MODULEID";
            ((UInt16Value) p.value).setValue(new ShortValue(moduleId));
            signalMessage.addParam(p);
            
            toolListener.onToolMessage(signalMessage);
        }
    }

    /**
     * display notifications when disconnecting/reject
     * @param i
     */
    private void showStopNotice(int i) {
        // These two ConfigCache entries are written for every value of i, even when no toast
        // follows.
        ConfigCache.setInteger("ToolDisconnect:" + moduleId, (int) moduleId);
        ConfigCache.setBoolean("Disconnect", true);

        // Only three values show a toast; any other value shows nothing. For -32767 the toast is
        // also skipped when the persistent CARRIER_SUPPORT flag is set.
        switch (i) {
            case -32767:
                if (!ConfigCache.getPersistentBoolean(context, "CARRIER_SUPPORT", false)) {
                    Toast.show(context, UiText.RC_STOPPED.getText(context), Gravity.BOTTOM);
                }
            break;
            case -32761:
                Toast.show(context, UiText.CLI_STOPPED.getText(context), Gravity.BOTTOM);
            break;
            case -32762:
                Toast.show(context, UiText.FM_STOPPED.getText(context), Gravity.BOTTOM);
            break;
        }
    }

    private void startTimeout() {
        // A connection already in CLEANUP does not queue a second timeout task.
        if ((state == ToolState.CLEANUP)) {
            return;
        }
        DelayedTask task = new DelayedTask(15000L, timeoutTask);
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("prop_feature_task_object", task);
        // The state changes and listeners hear of it before the task is queued. The returned id is
        // kept so releaseTool can cancel the task.
        state = ToolState.CLEANUP;
        toolListener.onToolStateChanged(moduleId, state);
        requestTaskId = TaskQueue.getInstance("").submit(props);
    }

    private void releaseTool(boolean serviceDied) {
        // An IDLE connection has nothing to release, so repeat calls, such as the timeout firing
        // after a completed release, do nothing.
        if (state == ToolState.IDLE) {
            return;
        }
        if (requestTaskId != -1) {
            TaskQueue.getInstance("").cancel(requestTaskId);
        }
        try {
            // toolService is set only in onServiceConnected. An unregister failure is logged and
            // does not stop the unbind that follows.
            toolService.unregisterMessenger(moduleId);
        } catch (RemoteException e) {
            Logger.logException(e);
        }
        try {
            // unbindService only runs once onServiceConnected has set bound, and any exception it
            // throws is logged.
            if (bound.get()) {
                context.unbindService(this);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        state = ToolState.IDLE;
        toolListener.onToolStateChanged(moduleId, state);
        // With serviceDied true the entry stays in connections. Otherwise it is removed by its
        // Short key. Its message thread keeps running, so a reply the tool sends after this
        // release, such as the ACK to a disconnect, still reaches the relay.
        if (!serviceDied) {
            connections.remove(moduleId);
        }
    }

    public void startSetup(final SignalMessage message) {
        // Re-setup on an existing connection. A copy addressed to the tool, with source -32768, is
        // sent, and the original request is stored so the reply can be readdressed to its
        // requester.
        state = ToolState.SETUP;
        toolListener.onToolStateChanged(moduleId, state);
        SignalMessage setupMessage = new SignalMessage((short) -32768);
        setupMessage = new SignalMessage(message);
        setupMessage.destination = moduleId;
        setupMessage.source = -32768;
        pendingMessages.put((int) setupMessage.sequence, message);
        sendToTool(setupMessage);
    }

    /**
     * Send message over to technology module
     * @param message the message to send
     */
    public void sendToTool(final SignalMessage message) {
        try
        {
            // remoteMessenger is set only in onServiceConnected. When send throws RemoteException
            // or AbstractMethodError, the connection is reset to IDLE, and the session layer is
            // alerted if the tool was OPEN or SETUP.
            remoteMessenger.send(MessageFactory.createSignalMessage(message));
        }
        catch (final RemoteException | AbstractMethodError e)
        {
            Logger.logException(e);
            resetToIdle();
        }
    }

    /**
     * bind to service for this tool
     * @param message incoming request message destined for tool
     * @return boolean
     */
    protected boolean bindTool(final SignalMessage message) {
        // A null component means no bind is tried and a DESTINATIONUNREACHABLE NAK is relayed.
        final ComponentName componentName = ToolServiceIntents.resolveComponent(moduleId);
        // The module id is recorded before the lookup result is checked, so the entry is written
        // even when the lookup fails.
        ConfigCache.setInteger("ToolConnect:" + moduleId, (int) moduleId);
        if (null != componentName) {
            // The request and its sequence are stored before binding, because onServiceConnected
            // runs later on the main thread and reads them there.
            pendingMessages.put((int) message.sequence, message);
            lastRequestId = message.sequence;
            final Intent intent = new Intent();
            intent.setComponent(componentName);
            Logger.info("ASL Binding tool service");
            if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                // After a successful bindService call the connection waits in pendingConnections;
                // the request is not sent until onServiceConnected.
                pendingConnections.put(moduleId, this);
                return true;
            }
            else {
                // When bindService fails, a SIGLINKCONNFAIL NAK carrying the request's destination
                // is relayed and the stored request is dropped.
                SignalParam errorParam = new SignalParam(DataType.UINT_16);
                errorParam.name = "SIGLINKCONNFAIL";
                ((UInt16Value) errorParam.value).setValue(new ShortValue(message.destination));
                SignalParam destUnreachableParam = new SignalParam(DataType.STRING_ASCII);
                destUnreachableParam.name = "DESCRIPTION";
                ((AsciiStringValue) destUnreachableParam.value).setValue("The requested tool could not be bound");
                sendError(message, moduleId, errorParam, destUnreachableParam);
                pendingMessages.remove((int) message.sequence);
                return false;
            }
        }
        else {
            SignalParam errorParam = new SignalParam(DataType.UINT_16);
            errorParam.name = "DESTINATIONUNREACHABLE";
            ((UInt16Value) errorParam.value).setValue(new ShortValue(message.destination));
            SignalParam destUnreachableParam = new SignalParam(DataType.STRING_ASCII);
            destUnreachableParam.name = "DESCRIPTION";
            ((AsciiStringValue) destUnreachableParam.value).setValue("The requested tool is either not installed or its configuration is unreadable");
            sendError(message, moduleId, errorParam, destUnreachableParam);
        }
        return false;
    }

    /**
     * Unbind the tool service and close the screens that belong to it
     * @param moduleid the moduleid to unbind
     */
    public void unbindTool(int moduleid){

        Logger.info("ASL unBinding tool service" );
        // The connection unbound here is the one stored in connections under the given id, not
        // necessarily this instance.
        if(bound.get())
            context.unbindService(connections.get((short) moduleid));

        // The entry is removed whether or not a bind happened. The state is not changed and the
        // listener is not told.
        ToolConnection.connections.remove((short) moduleid);
        try {
            // For two module ids, a close broadcast limited to this app's package and permission
            // is sent so the screens belonging to those tools close.
            if (moduleid == -32762) {

                final Intent intent = new Intent();
                intent.setAction("lannotia.AP_ACTIVITY_FM_AUTH_CLOSE");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent, BroadcastPermissions.getPermission());
            } else if (moduleid == -32761) {
                final Intent intent = new Intent();
                intent.setAction("lannotia.AP_CLI_DR_AUTH_CLOSE");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent, BroadcastPermissions.getPermission());
            }

            // If the recorded top task has the matching class name, a kill broadcast with the same
            // package and permission is sent as well.
            if(TaskInfo.load(context) != null && TaskInfo.load(context).getClassName() != null && TaskInfo.load(context).getClassName().equalsIgnoreCase("com.lannotia.remotecontrol.dialogs.acl") ){
                Intent aclKillIntent = new Intent();
                aclKillIntent.setAction("lannotia.activityIntent.ACL_KILL");
                aclKillIntent.setPackage(context.getPackageName());
                context.sendBroadcast(aclKillIntent, BroadcastPermissions.getPermission());
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public void handleMessage(Message message) {
        Logger.debug("Received Message in Tool Connection ", message.what);
        switch (message.what)
        {
            // These messages arrive on the looper thread. A what of 2 carries a signal message, 3
            // carries bearer bytes, and any other value is ignored.
            case 2:
                final Bundle data = message.getData();
                if (data.containsKey("tool.msg.arg.signal_message"))
                {
                    try
                    {
                        onResponse(((SignalMessage) data.get("tool.msg.arg.signal_message")));
                    }
                    // payloads that are not signal messages are ignored
                    catch (final ClassCastException e) {}
                    break;
                }
                break;
            case 3:
                // The tool's bearer data goes to whoever requested the tool, as a BoS signal.
                final ByteArrayValue bearer = new ByteArrayValue();
                bearer.setData(message.getData().getByteArray("tool.msg.arg.bearer_message"));
                // The BoS message goes to peer, which stays 0 until an ACK to a setup request has
                // set it.
                final SignalMessage bos = new SignalMessage(moduleId);
                bos.destination = peer;
                bos.signal = SignalType.BoS;
                bos.addParam(new SignalParam<>("BOS", bearer));
                toolListener.onToolMessage(bos);
                break;
        }
    }

    /**
     * Similar to disconnect, but sends TOOL_SVC_DISCONNECT_USER_REJECTION
     */
    void disconnectByUser( ) {

        // An IDLE connection has no tool to notify.
        if (state == ToolState.IDLE) {
            return;
        }
        SignalMessage toolMessage = new SignalMessage((short) -32768);
        toolMessage.destination = moduleId;
        toolMessage.source = -32768;
        toolMessage.signal = SignalType.TOOL_SVC_DISCONNECT_USER_REJECTION;
        // The request is stored, the timeout starts in CLEANUP, the request is sent, and then the
        // tool is released at once. That release cancels the timeout task and drops the entry from
        // connections without waiting for the reply.
        pendingMessages.put((int) toolMessage.sequence, toolMessage);
        startTimeout();
        sendToTool(toolMessage);
        releaseTool(false);
    }



    /**
     * Disconnect the tool, relaying the given request or a new TOOL_SVC_DISCONNECT
     * @param signalMessage
     */
    public void disconnect(final SignalMessage signalMessage) {

        if (state == ToolState.IDLE) {
            return;
        }
        SignalMessage toolMessage = new SignalMessage((short) -32768);
        // With no request, a new TOOL_SVC_DISCONNECT from -32768 is built and stored. With a
        // request, a copy addressed to the tool is sent and the original is stored for its reply.
        if (null == signalMessage) {
            toolMessage.destination = moduleId;
            toolMessage.source = -32768;
            toolMessage.signal = SignalType.TOOL_SVC_DISCONNECT;
            pendingMessages.put((int) toolMessage.sequence, toolMessage);
        }
        else {
            toolMessage = new SignalMessage(signalMessage);
            toolMessage.destination = moduleId;
            pendingMessages.put((int) toolMessage.sequence, signalMessage);
        }
        startTimeout();
        // The destination is moduleId in both branches, so the notice shown depends only on the
        // module id.
        showStopNotice(toolMessage.destination);
        sendToTool(toolMessage);
        releaseTool(false);
    }

    /**
     * On Service Connected, this method is called in the MainThread.
     * @param componentName
     * @param iBinder
     */
    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        try {
            try {
                // Runs on the main thread. The service exchanges its own Messenger for this module
                // for one backed by the looper thread.
                toolService = ToolService.ToolServiceStub.asInterface(iBinder);
                if (toolService != null) {
                    serviceMessenger = new Messenger(messageThread.getHandler());
                    remoteMessenger = toolService.registerMessenger(moduleId, serviceMessenger);
                }

                // The stored bind request is forwarded only if it is still present. The connection
                // then moves from pendingConnections to connections and enters SETUP; otherwise it
                // stays IDLE.
                if (remoteMessenger != null) {
                   /**
                    * The service has been bound
                    * Bind succeeded.  Service is ready: Send the TSR
                    * We are now set to wait for the response in the message handler
                    */
                   if (pendingMessages.containsKey(lastRequestId)) {
                       Logger.debug("Sending TSR to module");
                       SignalMessage interceptedMessage = new SignalMessage(pendingMessages.get(lastRequestId));
                       interceptedMessage.source = -32768;
                       interceptedMessage.destination = moduleId;
                       remoteMessenger.send(MessageFactory.createSignalMessage(interceptedMessage));

                       connections.put(moduleId, this);
                       if (pendingConnections.size() > 0) {
                           pendingConnections.remove(moduleId);
                       }
                       state = ToolState.SETUP;
                       toolListener.onToolStateChanged(moduleId, state);
                   }
                } else {
                    // A null messenger is handled like a remote failure, so the catch relays a
                    // SIGLINKCONNFAIL NAK.
                    throw new RemoteException("The requested tool could not be found");
                }
            } catch (RemoteException e) {
                Logger.logException(e);
                final SignalParam errorParam = new SignalParam(DataType.UINT_16);
                errorParam.name = "SIGLINKCONNFAIL";
                ((UInt16Value) errorParam.value).setValue(new ShortValue(pendingMessages.get(lastRequestId).destination));
                final SignalParam destUnreachableParam = new SignalParam(DataType.STRING_ASCII);
                destUnreachableParam.name = "DESCRIPTION";
                ((AsciiStringValue) destUnreachableParam.value).setValue("The requested tool could not be bound");
                sendError(pendingMessages.get(lastRequestId), moduleId, errorParam, destUnreachableParam);
            }
        } finally {
            // bound is set in every outcome. A connection still IDLE at this point, after an error
            // or a missing request, is unbound straight away.
            bound.set(true);
            if (state == ToolState.IDLE) {
                context.unbindService(this);
            }
        }
    }

    /**
     *
     * @param componentName
     */
    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        // resetToIdle releases with serviceDied true, so the entry stays in connections, and
        // alerts the session layer if the tool was OPEN or SETUP.
        resetToIdle();
        bound.set(false);
    }
}
