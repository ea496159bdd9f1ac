/*
 * Reads the access-control list from preferences once and wraps it in a single AclManager;
 * getInstance builds the store on its first call under the class lock, and later calls get that
 * same store whatever context they pass.
 */
package acl;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The access-control list, kept as JSON under "acl.entries" in the app's "acl" preferences, where
 * a deployment provisions it.
 */
public final class AclStore {

    private static AclStore instance;

    private final AclManager manager;

    private AclStore(Context context) {
        String json = context.getSharedPreferences("acl", Context.MODE_PRIVATE).getString("acl.entries", null);
        List<AclManager.AclEntry> entries = json == null ? null
                : new Gson().fromJson(json, new TypeToken<List<AclManager.AclEntry>>() { }.getType());
        // A missing key or a null parse result gives the manager an empty, modifiable list instead
        // of null.
        manager = new AclManager(entries != null ? entries : new ArrayList<>());
    }

    public static synchronized AclStore getInstance(Context context) {
        if (instance == null) {
            instance = new AclStore(context);
        }
        return instance;
    }

    public AclManager getAclManager() {
        return manager;
    }
}
