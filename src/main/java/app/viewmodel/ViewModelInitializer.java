package app.viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holder for an [initializer] function that provides custom dependencies to create a [T] with a
 * [InitializerViewModelFactory]
 */
public final class ViewModelInitializer<T extends ViewModel> {

    private final Class<T> clazz;
    private final Function1<CreationExtras, T> initializer;

    public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");

        this.clazz = clazz;
        // The function accepts any supertype of CreationExtras and returns a subtype of T, so it
        // is stored by an unchecked cast under the exact type that InitializerViewModelFactory
        // calls with the extras.
        this.initializer = (Function1<CreationExtras, T>) initializer;
    }

    public final Class<T> getClazz() {
        return clazz;
    }

    public final Function1<CreationExtras, T> getInitializer() {
        return initializer;
    }
}
