/*
 * Encodes an outcome in a plain Object: success is the value itself and failure is a b_2 wrapping
 * a Throwable, so every check here is an instanceof b_2 test; o_2 creates failures and rethrows
 * them.
 */
package n7;

import java.io.Serializable;

/**
 * Helpers for a boxed outcome: either the value itself or a {@link b_2} failure.
 */
public abstract class n_2 implements Serializable {
    public static final a_2 d = new a_2(null);

    // A successful outcome is the value itself.
    public static Object a(Object value) {
        return value;
    }

    /**
     * Returns the wrapped exception for a failure and null for a success, so a null return alone
     * does not tell a success from a failure whose exception is null.
     */
    public static final Throwable b(Object result) {
        Throwable exception;
        if (result instanceof b_2) {
            exception = ((b_2) result).d;
        } else {
            exception = null;
        }
        return exception;
    }

    public static final boolean c(Object result) {
        return result instanceof b_2;
    }

    public static final boolean d(Object result) {
        return !(result instanceof b_2);
    }

    public static final class a_2 {
        private a_2() {
        }

        public a_2(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class b_2 implements Serializable {
        public final Throwable d;

        public b_2(Throwable exception) {
            this.d = exception;
        }

        @Override
        public boolean equals(Object other) {
            // Two failures are equal when their exceptions are equal, with null matching null.
            return other instanceof b_2 && kotlin.jvm.internal.Intrinsics.areEqual(this.d, ((b_2) other).d);
        }

        @Override
        public int hashCode() {
            return d == null ? 0 : d.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + this.d + ')';
        }
    }
}
