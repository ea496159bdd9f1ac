/*
 * Adds a suppressed exception to a throwable through reflection, so the call works whether or not
 * the runtime's Throwable declares addSuppressed; it also supplies a default Kotlin Random. The
 * nested holder searches Throwable's public methods once, when the holder is first initialized,
 * and keeps null for any method it does not find. addSuppressed does nothing when its method is
 * null.
 */
package app.throwable;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class SuppressionHelper {

    /**
     * Reflective invocation of {@code Throwable.addSuppressed}, when the runtime provides it.
     */
    public void addSuppressed(
            final Throwable cause,
            final Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");

        // The first read of this field triggers the holder's one-time static lookup.
        final Method addSuppressedMethod = SuppressionMethods.addSuppressedMethod;
        if (addSuppressedMethod != null) {
            try {
                // Any throwable from invoke, such as an InvocationTargetException wrapping an
                // error from addSuppressed itself, is thrown on as it is.
                addSuppressedMethod.invoke(cause, exception);
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    /**
     * Creates default implementation of {@link kotlin.random.Random}.
     */
    public kotlin.random.Random createDefault() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave without a throws clause; the
        // RuntimeException return type lets callers write "throw rethrow(x)", though the method
        // never returns.
        throw (T) thrown;
    }

    /**
     * Holds methods for working with suppressed exceptions retrieved via reflection.
     */
    private static final class SuppressionMethods {

        public static final SuppressionMethods INSTANCE = new SuppressionMethods();

        private SuppressionMethods() {
        }

        public static final Method addSuppressedMethod;

        public static final Method getSuppressedMethod;

        static {
            final Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");

            Method foundAddSuppressed = null;
            for (Method method : throwableMethods) {
                boolean matches;
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    final Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    // Matches only an overload whose single parameter is exactly Throwable;
                    // singleOrNull gives null for zero or several parameters, so such overloads do
                    // not match.
                    matches = Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class);
                } else {
                    matches = false;
                }
                if (matches) {
                    foundAddSuppressed = method;
                    break;
                }
            }
            addSuppressedMethod = foundAddSuppressed;

            Method foundGetSuppressed = null;
            for (Method method : throwableMethods) {
                // getSuppressed is chosen by name alone, taking the first one found.
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    foundGetSuppressed = method;
                    break;
                }
            }
            getSuppressedMethod = foundGetSuppressed;
        }
    }
}
