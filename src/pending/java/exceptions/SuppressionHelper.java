/*
 * Attaches one throwable to another as suppressed by calling Throwable's methods through
 * reflection rather than directly. A nested holder looks up Throwable's public
 * addSuppressed(Throwable) and getSuppressed() handles once, when it is first touched.
 * addSuppressed invokes the stored handle, or does nothing if it is null. Anything thrown along
 * the way propagates unchanged through a generic rethrow. createStrategy hands out a
 * ReflectionSuppressionStrategy.
 */
package exceptions;

import java.lang.reflect.Method;

import app.arrays.ArrayAccess;

import kotlin.jvm.internal.Intrinsics;

import strategies.ReflectionSuppressionStrategy;
import strategies.SuppressionStrategy;

public class SuppressionHelper {

    // Reflective handles to Throwable.addSuppressed(Throwable) and Throwable.getSuppressed(),
    // looked up once; either is null when the runtime does not provide it.
    private static final class ThrowableMethods {
        public static final ThrowableMethods instance = new ThrowableMethods();
        public static final Method getSuppressedMethod;
        public static final Method addSuppressedMethod;

        static {
            // getMethods returns public methods only, inherited ones included.
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int length = throwableMethods.length;
            Method foundAddSuppressed = null;

            for (int index = 0; index < length; index++) {
                Method candidate = throwableMethods[index];
                boolean matches;
                // A candidate counts only if it is named addSuppressed and its parameter types,
                // taken through ArrayAccess.single, equal Throwable.class.
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    matches = Intrinsics.areEqual(ArrayAccess.single(parameterTypes), Throwable.class);
                } else {
                    matches = false;
                }

                if (matches) {
                    foundAddSuppressed = candidate;
                    // Keeps the first match.
                    break;
                }
            }

            addSuppressedMethod = foundAddSuppressed;

            Method foundGetSuppressed = null;
            // getSuppressed is matched by name only, with no parameter check.
            for (Method candidate : throwableMethods) {
                if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                    foundGetSuppressed = candidate;
                    break;
                }
            }

            getSuppressedMethod = foundGetSuppressed;
        }
    }

    /**
     * For example, addSuppressed(primary, secondary) records secondary as suppressed on primary.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");

            Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable throwable) {
            // Catches everything, including failed null checks, IllegalAccessException and
            // InvocationTargetException wrapping what addSuppressed itself threw, and passes it up
            // as is. The throw keyword tells the compiler that the method ends here.
            throw rethrow(throwable);
        }
    }

    public SuppressionStrategy createStrategy() {
        // Returns a new strategy on each call.
        return new ReflectionSuppressionStrategy();
    }

    // Rethrows the throwable unchanged, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at runtime, so a checked exception
        // passes through without being declared or wrapped.
        throw (T) thrown;
    }
}
