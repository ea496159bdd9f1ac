/*
 * Turns a broadcast carrying the console's encoded request and the user's choice into a reply sent
 * back over the session. The request bytes are decoded through the message registry. Only a flag
 * request gets an answer, and any other decoded message is dropped with nothing sent.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bearer.IncomingMessage;
import app.overlay.MessageRegistry;
import app.packets.FlagCodec;
import bearer.BearerMessageProcessor;
import tool.service.MessageBus;

/** Answers the console's permission request with the user's choice from the Acl prompt. */
public class AclReceiver extends BroadcastReceiver {

    private final MessageBus session;

    public AclReceiver(MessageBus session) {
        this.session = session;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IncomingMessage request = new BearerMessageProcessor(MessageRegistry.getInstance())
                .decode(intent.getByteArrayExtra("request"));
        if (request instanceof FlagCodec.FlagRequest) {
            FlagCodec.FlagReply reply = new FlagCodec.FlagReply((FlagCodec.FlagRequest) request);
            // A missing "allow" extra counts as a refusal, because the default is false.
            reply.setEnabled(intent.getBooleanExtra("allow", false));
            session.send(reply);
        }
    }
}
