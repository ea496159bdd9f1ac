/*
 * A lazily created process-wide singleton keeps Closeables, and getInstance ignores its context.
 * release closes them in the order they were added, swallows an IOException so one failed close
 * doesn't stop the rest, and then empties the list.
 */
package resources;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Resources held for the session, closed together when it ends. */
public final class ResourceManager {

    private static ResourceManager instance;

    private final List<Closeable> resources = new ArrayList<>();

    public static synchronized ResourceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    public synchronized void release() {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException ignored) {
            }
        }
        resources.clear();
    }
}
