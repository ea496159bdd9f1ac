package remotestub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.InputEvent;

import androidx.core.util.Pair;

import logging.Logger;
import remote.RemoteControlApi;

import java.nio.ByteBuffer;

/**
 * A component to handle connection to RemoteControlApi
 */
public class RemoteControlConnection implements ServiceConnection {

    private static RemoteControlConnection instance = null;
    private Context context;
    private RemoteControlApi service = null;
    private String authToken = null;
    private PackageInfo stub = null;
    private double stubVersion = 2.5;

    private RemoteControlConnection(Context context) {
        this.context = context;
    }

    public static RemoteControlConnection getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteControlConnection(context);
        }

        return instance;
    }

    /**
     * Attempts to capture the screenshot of the RC
     *
     * @param resizedWidth  the resized width of the image
     * @param resizedHeight the resized height of the image
     * @return a pair of the success flag and the captured bitmap, the bitmap being null on failure
     */
    public Pair<Boolean, Bitmap> captureScreen(int resizedWidth, int resizedHeight) {
        Logger.enter();
        try {
            Bitmap bitmap = null;
            if (service != null) {
                try {
                    if (stubVersion > 2.5) {
                        Bundle captureImageBundle = service.captureScreenWithResult(authToken, resizedWidth, resizedHeight);
                        if (captureImageBundle != null && captureImageBundle.getBoolean("RESULT")) {
                            bitmap = captureImageBundle.getParcelable("BITMAP");
                        } else if (captureImageBundle != null && captureImageBundle.containsKey("CAUSE")) {
                            Logger.error("Exception in Capturing Image:" + captureImageBundle.getString("CAUSE"));
                            Logger.warn("Switching to ScreenShare");
                            return new Pair<>(false, null);
                        }
                    } else {
                        bitmap = service.captureScreen(authToken, resizedWidth, resizedHeight);
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                // When the row stride is wider than the requested width, crop the padding away
                if (null != bitmap && (bitmap.getRowBytes() / 4) > resizedWidth) {
                    ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(buffer);
                    buffer.rewind();
                    Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getRowBytes() / 4, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    tempBitmap.copyPixelsFromBuffer(buffer);
                    bitmap.recycle();

                    bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, resizedWidth, resizedHeight);
                    tempBitmap.recycle();
                }
            }
            return Pair.create(null != bitmap, bitmap);
        } finally {
            Logger.exit();
        }
    }


    /**
     * Unbinds the connected service
     */
    public void unbind() {
        if (service != null) {
            context.unbindService(this);
            try {
                service.release(authToken);
            } catch (RemoteException e) {
                Logger.logException(e);
            }
            service = null;
        }
    }

    public boolean isAvailable() {
        Logger.enter();
        try {
            if (service == null) {
                return false;
            }
            return service.isAvailable(authToken);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            Logger.exit();
        }
    }

    public boolean isAccessGranted() {
        Logger.enter();
        try {
            if (service == null) {
                return false;
            }
            return service.isAccessGranted(authToken);
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            Logger.exit();
        }
        return false;
    }

    /**
     * Binds to the remote control service in the target stub
     */
    public StubDiscovery.StubResult connect() {
        Logger.enter();
        StubDiscovery.StubResult<PackageInfo> response;
        if (service == null) {
            response = StubDiscovery.findConnectedStub(context);
            if (response.status == 200) {
                stub = response.value;
                Logger.debug("Connecting to the stub", stub.packageName);

                try {
                    stubVersion = Double.valueOf(stub.versionName);
                } catch (NumberFormatException nfe) {
                    Logger.debug("Failed to parse the version", stub.versionName);
                }

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(stub.packageName, "com.lannotia.stubrc.RemoteControlService"));
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } else {
                Logger.warn("Stub not found");
            }
        } else {
            response = new StubDiscovery.StubResult<>(200);
            response.value = stub;
        }

        Logger.exit();
        return response;
    }

    /**
     * Send the supplied input event to the Remote controlled device
     *
     * @param event the event to send
     */
    public boolean injectInput(InputEvent event) {
        Logger.enter();
        try {
            if (service == null) {
                return false;
            }

            try {
                service.injectInput(authToken, event);
            } catch (Exception e) {
                Logger.error(e.getMessage());
                return false;
            }
        } finally {
            Logger.exit();
        }
        return true;
    }

    /**
     * Attempts to reboot the RC
     *
     * @return the result reported by the stub, false if not connected, true if the call failed
     */
    public boolean reboot() {
        Logger.enter();
        try {
            if (service == null) {
                return false;
            }

            try {
                return service.reboot(authToken);
            } catch (Exception e) {
                Logger.error("Failed to call reboot from the connected stub");
                return true;
            }
        } finally {
            Logger.exit();
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
        Logger.enter();
        service = RemoteControlApi.Stub.asInterface(serviceBinder);
        try {
            authToken = service.getAuthToken();
        } catch (RemoteException e) {
            Logger.error("Authentication Failed to the stub", stub.packageName);
        }
        Logger.exit();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Logger.warn("Disconnected from the stub", stub.packageName);
        service = null;
    }

}
