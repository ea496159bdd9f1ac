/*
 * Runs a looper on its own thread and passes each message sent to its handler to the listener, on
 * that thread. start must be called first: getHandler blocks its caller until run has built the
 * handler and called notifyAll under the same lock.
 */
package enrollment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** A thread with its own looper; its handler hands every message to the listener. */
public class LooperThread extends Thread {

    public interface MessageListener {
        void handleMessage(Message message);
    }

    private final MessageListener listener;
    private Handler handler;

    public LooperThread(MessageListener listener) {
        super("LooperThread");
        this.listener = listener;
    }

    @Override
    public void run() {
        Looper.prepare();
        synchronized (this) {
            handler = new Handler(Looper.myLooper(), message -> {
                listener.handleMessage(message);
                // Returning true marks the message handled, so the Handler does not go on to its
                // own handleMessage.
                return true;
            });
            notifyAll();
        }
        Looper.loop();
    }

    /** The thread's handler, once its looper runs. */
    public synchronized Handler getHandler() {
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and gives up with null, so callers
                // must allow for a null handler.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return handler;
    }
}
