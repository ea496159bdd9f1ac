/*
 * Sends one JSON POST and returns the reply body as a string, turning each failure into a
 * NetworkException. The connect and read timeouts both take the caller's value. The body goes out
 * as UTF-8, and the status is checked before any reply is read. Known network and TLS exceptions
 * become typed errors, other I/O errors keep only their text, and the connection is disconnected
 * however the call ends.
 */
package app.support;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import app.exception.NetworkException;
import app.exception.NetworkException.ErrorType;

/** HTTP for the enrollment server: a JSON body POSTed, the JSON reply returned. */
public final class Streamer {

    private Streamer() {
    }

    public static String postJson(Context context, String url, String json, int timeoutMs) throws NetworkException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the output stream here finishes the request body before the response code is
            // asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A 404 is reported as an invalid API, not as a plain HTTP error.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new NetworkException(ErrorType.INVALID_API);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new NetworkException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the reply in 4 KB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (UnknownHostException e) {
            // These specific IOException subclasses have to be caught before the general
            // IOException below; otherwise the code would not compile.
            throw new NetworkException(ErrorType.UNKNOWN_HOST);
        } catch (SocketTimeoutException e) {
            throw new NetworkException(ErrorType.SOCKET_TIMED_OUT);
        } catch (SSLPeerUnverifiedException e) {
            throw new NetworkException(ErrorType.UNVERIFIED_SSL_HOST);
        } catch (SSLHandshakeException e) {
            throw new NetworkException(ErrorType.SSL_HANDSHAKE_ERROR);
        } catch (IOException e) {
            // Catches every other IOException, including TLS failures not listed above, and keeps
            // only its text.
            throw new NetworkException(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
