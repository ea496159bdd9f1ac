package connection;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import app.signal.SignalMessage;
import link.InactivityListener;
import link.SignalLinkCallbacks;
import logging.Logger;
import transport.LinkError;
import transport.TransportChannel;

/**
 * The signal link to the relay: one socket, signal messages written as they are, read back one
 * frame at a time. A frame delimits itself: a 10-byte header whose last byte counts the
 * parameters, then each parameter led by its u16 length. Every callback comes from the link's
 * own thread. A keep-alive is a bare 10-byte all-zero frame; it is never passed up.
 */
public class SignalLinkImpl {

    private static final int HEADER = 10;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final byte[] KEEP_ALIVE = new byte[HEADER];

    public SignalLinkCallbacks.DeactivationListener deactivationListener;
    public SignalLinkCallbacks.ActivationListener activationListener;
    public SignalLinkCallbacks.FailureListener failureListener;
    public SignalLinkCallbacks.DataListener dataListener;
    public InactivityListener inactivityListener;

    private volatile Socket socket;
    private volatile boolean closing;
    private volatile long lastReceived;
    private Timer keepAliveTimer;

    public void connect(Context context, String host, int port, String connectionIdentifier, TransportChannel channel) {
        closing = false;
        Thread reader = new Thread(() -> run(host, port, connectionIdentifier, channel), "SignalLink");
        reader.setDaemon(true);
        reader.start();
    }

    private void run(String host, int port, String connectionIdentifier, TransportChannel channel) {
        DataInputStream in;
        try {
            Socket s = channel == TransportChannel.TLS ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket = s;
            in = new DataInputStream(s.getInputStream());
        } catch (SSLException | SecurityException e) {
            Logger.logException(e);
            fail(LinkError.SecurityException);
            return;
        } catch (IOException e) {
            Logger.logException(e);
            fail(LinkError.ConnectionFailed);
            return;
        }
        lastReceived = System.currentTimeMillis();
        if (activationListener != null) {
            activationListener.onLinkActivated(connectionIdentifier);
        }
        try {
            while (!closing) {
                byte[] frame = readFrame(in);
                lastReceived = System.currentTimeMillis();
                if (!Arrays.equals(frame, KEEP_ALIVE) && dataListener != null) {
                    dataListener.onDataReceived(frame);
                }
            }
        } catch (IOException e) {
            Logger.debug("Signal link closed: ", e);
        }
        stopKeepAlive();
        if (!closing && deactivationListener != null) {
            deactivationListener.onLinkDeactivated();
        }
    }

    private void fail(LinkError error) {
        if (!closing && failureListener != null) {
            failureListener.onLinkFailed(error);
        }
    }

    /** Reads one whole frame: the header, then as many parameters as it counts. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] frame = new byte[HEADER];
        in.readFully(frame);
        int count = frame[HEADER - 1];
        for (int i = 0; i < count; i++) {
            int length = in.readUnsignedShort();
            if (length < 2) {
                throw new IOException("Bad parameter length " + length);
            }
            int start = frame.length;
            frame = Arrays.copyOf(frame, start + length);
            frame[start] = (byte) (length >> 8);
            frame[start + 1] = (byte) length;
            in.readFully(frame, start + 2, length - 2);
        }
        return frame;
    }

    public void send(SignalMessage message) {
        write(message.getBytes());
    }

    private void write(byte[] bytes) {
        Socket s = socket;
        if (s == null) {
            Logger.warn("Signal link not connected; frame dropped");
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            Logger.logException(e);
        }
    }

    /**
     * Sends a keep-alive every interval (seconds), and tells the inactivity listener once nothing
     * has arrived for three intervals.
     */
    public synchronized void setKeepAliveInterval(int seconds) {
        stopKeepAlive();
        if (seconds <= 0) {
            return;
        }
        long period = seconds * 1000L;
        keepAliveTimer = new Timer("SignalLinkKeepAlive", true);
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                write(KEEP_ALIVE);
                long silent = System.currentTimeMillis() - lastReceived;
                if (silent > 3 * period && inactivityListener != null) {
                    cancel();
                    inactivityListener.onInactivityTimeout(silent);
                }
            }
        }, period, period);
    }

    private synchronized void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /** Closes the socket; the reader then reports the link deactivated. */
    public void disconnect() {
        stopKeepAlive();
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }

    /** Drops the listeners, so nothing more is reported. */
    public void cleanup() {
        dataListener = null;
        inactivityListener = null;
    }

    /** Closes for good: no callback follows. */
    public void close() {
        closing = true;
        disconnect();
    }
}
