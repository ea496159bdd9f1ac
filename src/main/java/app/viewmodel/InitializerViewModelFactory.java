/*
 * Builds a view model by running the initializer registered for exactly the requested class and
 * passing it the creation extras. Every initializer is checked, and each one that matches is
 * invoked; if several match, the last result is kept.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Factory that creates a view model with the initializer registered for the requested class.
 */
public final class InitializerViewModelFactory implements ViewModelFactory {

    private final ViewModelInitializer<?>[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer<?>... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");

        T model = null;
        for (ViewModelInitializer<?> viewModelInitializer : initializers) {
            // Compares classes for equality, so an initializer for a superclass or subclass does
            // not match.
            if (Intrinsics.areEqual(viewModelInitializer.getClazz(), modelClass)) {
                Object t = viewModelInitializer.getInitializer().invoke(extras);
                @SuppressWarnings("unchecked")
                T tt = (T) ((t instanceof ViewModel) ? t : null);
                model = tt;
            }
        }

        if (model != null) {
            return model;
        } else {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }
    }
}
