/*
 * Keeps one process-wide instance that reads the last Google sign-in account saved in the app's
 * private shared preferences. getInstance builds it once, under a static lock, from the
 * application context. getLastSignedInAccount reads an account id stored under a fixed key, then
 * reads the account JSON stored under a key built from a prefix and that id, and parses it. Every
 * preference read goes through readString, which holds a per-instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import androidx.core.util.Preconditions;

public class SignInStore {

    public static SignInStore getInstance(Context context)
    {
        Preconditions.checkNotNull(context);
        Lock lock = instanceLock;
        lock.lock();
        try
        {
            // The instance is created on the first call only. It keeps the application context
            // rather than the caller's, so an Activity passed in is not kept reachable by the
            // singleton.
            if (instance == null) {
                instance = new SignInStore(context.getApplicationContext());
            }
            return instance;
        }
        finally
        {
            instanceLock.unlock();
        }
    }

    @GuardedBy("sLk")
    private static SignInStore instance;
    @GuardedBy("mLk")
    private final SharedPreferences prefs;
    private static final Lock instanceLock = new ReentrantLock();

    private final Lock prefsLock = new ReentrantLock();

    /**
     * Joins the two parts with a colon; makeKey("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc".
     */
    private static final String makeKey(String prefix, String suffix)
    {
        return prefix + ":" + suffix;
    }

    SignInStore(Context context)
    {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        String str = readString("defaultGoogleSignInAccount");
        GoogleSignInAccount result = null;
        // A missing or empty id means there is no default account, and the method returns null.
        if (!TextUtils.isEmpty(str)) {
            str = readString(makeKey("googleSignInAccount", str));
            if (str != null) {
                try {
                    // If the JSON fails to parse, the exception is swallowed and null is returned,
                    // the same as when no account is stored.
                    result = GoogleSignInAccount.w(str);
                } catch (JSONException e) {
                }
            }
        }
        return result;
    }
    protected final String readString(String key)
    {
        prefsLock.lock();
        try
        {
            // Returns null when the key is absent, which the caller checks.
            return prefs.getString(key, null);
        }
        finally
        {
            prefsLock.unlock();
        }
    }
}
