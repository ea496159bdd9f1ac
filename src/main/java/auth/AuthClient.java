package auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.lannotia.views.SvcReqUserConsentActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import core.ConsentResult;
import logging.Logger;

/**
 * Asks the device's user on behalf of a tool: a tool request is shown on the consent screen, and
 * the answer comes back as an AuthResult. A peer's own authentication scheme needs an
 * authenticator this app doesn't have, so it is refused.
 */
public final class AuthClient {

    public interface AuthListener {
        void onUserNotification(UserNotificationType notificationType);

        void onAuthResult(AuthResult result);
    }

    /** The listener waiting for the user's answer, by uri and module. */
    private static final Map<String, AuthListener> subscriptions = new ConcurrentHashMap<>();

    private final Context context;

    private AuthClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A client on the given context; all clients share the pending questions. */
    public static AuthClient getInstance(Context context) {
        return new AuthClient(context);
    }

    private static String key(String uri, short moduleId) {
        return uri + "#" + moduleId;
    }

    /** Shows the consent screen for the module; Accept gives Success, anything else Forbidden. */
    public void subscribeNotifications(String uri, short moduleId, AuthListener listener) {
        String key = key(uri, moduleId);
        subscriptions.put(key, listener);
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                AuthListener waiting = subscriptions.remove(key);
                if (waiting != null) {
                    waiting.onAuthResult(new AuthResult(resultCode == ConsentResult.Accept.ordinal()
                            ? AuthResult.AuthResultType.Success : AuthResult.AuthResultType.Forbidden));
                }
            }
        };
        Intent intent = new Intent(context, SvcReqUserConsentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("RESULT_RECEIVER", receiver);
        intent.putExtra("user_notification_type", UserNotificationType.MODULE_REQUEST.getValue());
        intent.putExtra("MODULE_ID", moduleId);
        context.startActivity(intent);
        listener.onUserNotification(UserNotificationType.MODULE_REQUEST);
    }

    public void authenticate(String uri, short moduleId, AuthRequest request, AuthListener listener) {
        Logger.warn("No authenticator for scheme ", request.getAuthenticate());
        listener.onAuthResult(new AuthResult(AuthResult.AuthResultType.Forbidden));
    }

    /** Forgets the module's pending question; a later answer is dropped. */
    public void unsubscribe(String uri, short moduleId) {
        subscriptions.remove(key(uri, moduleId));
    }
}
