/*
 * Creates failure outcomes and unwraps them by throwing the stored Throwable; b returns normally
 * for a success.
 */
package n7;

public abstract class o_2 {

    public static final Object a(Throwable exception) {
        return new n_2.b_2(exception);
    }

    public static final void b(Object result) {
        if (n_2.c(result)) {
            rethrow(((n_2.b_2) result).d);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception leaves unchanged and undeclared.
        throw (T) thrown;
    }
}
