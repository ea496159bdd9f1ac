package tool.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The binder interface of a tool service: a client registers its Messenger under its session id
 * and gets the session's Messenger back. Tools and the hub run in this app's process, so the
 * binder is always local.
 */
public interface ToolService extends IInterface {

    Messenger registerMessenger(int sessionId, Messenger messenger) throws RemoteException;

    void unregisterMessenger(int sessionId) throws RemoteException;

    abstract class ToolServiceStub extends Binder implements ToolService {

        private static final String DESCRIPTOR = "tool.service.ToolService";

        protected ToolServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder, or null when it is not a tool service of this process. */
        public static ToolService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ToolService ? (ToolService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
