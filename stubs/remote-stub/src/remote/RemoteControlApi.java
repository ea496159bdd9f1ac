package remote;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.InputEvent;

/**
 * STAND-IN for the binder interface of the device's remote stub (a separate, platform-signed
 * app that reads the frame buffer and injects input). Only the members the app calls; the
 * binder is local, as stubs.remote.RemoteStubService hands it out.
 */
public interface RemoteControlApi extends IInterface {

    String getAuthToken() throws RemoteException;

    Bitmap captureScreen(String token, int width, int height) throws RemoteException;

    Bundle captureScreenWithResult(String token, int width, int height) throws RemoteException;

    boolean isAvailable(String token) throws RemoteException;

    boolean isAccessGranted(String token) throws RemoteException;

    void injectInput(String token, InputEvent event) throws RemoteException;

    boolean reboot(String token) throws RemoteException;

    void release(String token) throws RemoteException;

    abstract class Stub extends Binder implements RemoteControlApi {

        private static final String DESCRIPTOR = "remote.RemoteControlApi";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteControlApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteControlApi ? (RemoteControlApi) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
