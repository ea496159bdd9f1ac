/*
 * Holds creation extras that can still be changed after construction, starting from the entries of
 * another set, or from the empty set by default.
 */
package app.viewmodel;

import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {

    /**
     * Creates instance of {@link CreationExtras}
     */
    public MutableCreationExtras() {
        this(CreationExtras.Empty.INSTANCE);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap().putAll(initialExtras.getMap());
    }

    public final <T> void put(Key<T> key, T t) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Storing under a key that is already present replaces its earlier value.
        getMap().put(key, t);
    }
}
