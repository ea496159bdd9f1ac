/*
 * Builds pooled Android Message objects, tagging each with a what code (3 for bearer, 2 for
 * signal) and carrying the payload in a Bundle under a fixed key. describeMessageId turns those
 * codes, and 1, back into readable labels.
 */
package app.messages;

import android.os.Bundle;
import android.os.Message;

import app.bearer.IncomingMessage;
import app.signal.SignalMessage;

public class MessageFactory {
    public static Message createBearerMessage(IncomingMessage incomingMessage) {
        Message message = Message.obtain();
        message.what = 3;
        Bundle bundle = new Bundle();
        bundle.putByteArray("tool.msg.arg.bearer_message", incomingMessage.getBytes());
        message.setData(bundle);
        return message;
    }

    public static Message createSignalMessage(SignalMessage signalMessage) {
        Message message = Message.obtain();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putParcelable("tool.msg.arg.signal_message", signalMessage);
        message.setData(bundle);
        return message;
    }

    public static String describeMessageId(int id) {
        if (id == 2) {
            return "Signal Message";
        }
        if (id == 1) {
            return "Notification Message";
        }
        if (id == 3) {
            return "Bearer Message";
        }
        // Any other id, for example 5, gives "No Id found for 5".
        return "No Id found for " + id;
    }
}
