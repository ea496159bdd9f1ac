package androidx.lifecycle;

import app.viewmodel.CreationExtras;

/**
 * The view-model factory type as app.viewmodel's factory names it. It takes app.viewmodel's
 * CreationExtras, which androidx's ViewModelProvider.Factory doesn't, so it is declared here.
 */
public final class c0_2 {

    private c0_2() {
    }

    public interface b_2 {
        <T extends ViewModel> T b(Class<T> modelClass, CreationExtras extras);
    }
}
