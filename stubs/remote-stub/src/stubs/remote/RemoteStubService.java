package stubs.remote;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.InputEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import remote.RemoteControlApi;

/**
 * STAND-IN for the device's remote stub service: it holds "the screen" as an image (a plain fill
 * until a run gives it one), captures it at the size asked for, and records the input it is told
 * to inject.
 */
public class RemoteStubService extends Service {

    private static volatile Bitmap screen;
    private static final List<InputEvent> injected = new CopyOnWriteArrayList<>();
    private final String token = UUID.randomUUID().toString();

    /** Sets what the screen shows from now on. */
    public static void setScreen(Bitmap image) {
        screen = image;
    }

    /** The input injected so far. */
    public static List<InputEvent> getInjected() {
        return injected;
    }

    private Bitmap capture(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap current = screen;
        if (current == null) {
            frame.eraseColor(Color.DKGRAY);
        } else {
            new Canvas(frame).drawBitmap(current, null, new Rect(0, 0, width, height), null);
        }
        return frame;
    }

    private final RemoteControlApi.Stub binder = new RemoteControlApi.Stub() {
        @Override
        public String getAuthToken() {
            return token;
        }

        @Override
        public Bitmap captureScreen(String auth, int width, int height) {
            return token.equals(auth) ? capture(width, height) : null;
        }

        @Override
        public Bundle captureScreenWithResult(String auth, int width, int height) {
            Bundle result = new Bundle();
            result.putBoolean("RESULT", token.equals(auth));
            if (token.equals(auth)) {
                result.putParcelable("BITMAP", capture(width, height));
            } else {
                result.putString("CAUSE", "Bad token");
            }
            return result;
        }

        @Override
        public boolean isAvailable(String auth) {
            return token.equals(auth);
        }

        @Override
        public boolean isAccessGranted(String auth) {
            return token.equals(auth);
        }

        @Override
        public void injectInput(String auth, InputEvent event) {
            if (token.equals(auth)) {
                injected.add(event);
            }
        }

        @Override
        public boolean reboot(String auth) {
            return false;
        }

        @Override
        public void release(String auth) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
