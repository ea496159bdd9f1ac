package app.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * A view-model factory that takes this package's CreationExtras, which androidx's
 * ViewModelProvider.Factory doesn't.
 */
public interface ViewModelFactory {
    <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras);
}
