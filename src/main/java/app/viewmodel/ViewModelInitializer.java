package app.viewmodel;

import androidx.lifecycle.b0_2;

import l8.l_2;

import m8.i_2;

/**
 * Holder for an [initializer] function that provides custom dependencies to create a [T] with a
 * [InitializerViewModelFactory]
 */
public final class ViewModelInitializer<T extends b0_2> {

    private final Class<T> clazz;
    private final l_2<CreationExtras, T> initializer;

    public ViewModelInitializer(Class<T> clazz, l_2<? super CreationExtras, ? extends T> initializer) {
        i_2.e(clazz, "clazz");
        i_2.e(initializer, "initializer");

        this.clazz = clazz;
        // This unchecked cast holds because the initializer only consumes CreationExtras and only
        // produces a T.
        this.initializer = (l_2<CreationExtras, T>) initializer;
    }

    public final Class<T> getClazz() {
        return clazz;
    }

    public final l_2<CreationExtras, T> getInitializer() {
        return initializer;
    }
}
