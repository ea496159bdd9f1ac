package app.viewmodel;

import m8.i_2;

public final class MutableCreationExtras extends CreationExtras {

    /**
     * Creates instance of {@link CreationExtras}
     */
    public MutableCreationExtras() {
        this(CreationExtras.Empty.INSTANCE);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        super();
        i_2.e(initialExtras, "initialExtras");
        // Starts from the entries of initialExtras. The no-argument constructor starts from the
        // empty instance.
        getMap().putAll(initialExtras.getMap());
    }

    public final <T> void put(Key<T> key, T t) {
        i_2.e(key, "key");
        // Replaces any value already stored under the key.
        getMap().put(key, t);
    }
}
