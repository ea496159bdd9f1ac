/*
 * A coroutine context with no elements, shared through the static instance field. Lookups return
 * null and folds return the initial value unchanged. Removing a key gives back the same empty
 * context, and adding a context returns that context, so it acts as the identity for plus.
 */
package app.coroutine.context;

import java.io.Serializable;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext instance = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        Intrinsics.checkNotNullParameter(operation, "operation");
        return initial;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return (CoroutineContext)this;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Adding to an empty context gives the other context.
        return context;
    }

    @Override
    public int hashCode() {
        // The hash is a constant because there are no elements whose hashes could vary it.
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
