/*
 * A coroutine context key that can stand for a subtype of the elements stored under a base key.
 * The constructor records the root of the base key's chain. matchesKey accepts either this key or
 * that root, and castElement runs the supplied cast function to narrow an element to the subtype.
 */
package app.coroutine.context;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class AbstractContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    private final Function1<CoroutineContext.Element, E> castFunction;
    private final CoroutineContext.Key<?> rootKey;
    public AbstractContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.castFunction = (Function1)safeCast;
        // A base key that is itself an AbstractContextKey passes on its own root, so keys built on
        // one another all share the first key in the chain that is not of this class.
        this.rootKey = baseKey instanceof AbstractContextKey ? ((AbstractContextKey)baseKey).rootKey : baseKey;
    }

    public final boolean matchesKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return key == this || this.rootKey == key;
    }

    public final E castElement(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return this.castFunction.invoke(element);
    }
}
