package n7;

abstract class b_2 {

    /**
     * Adds the specified exception to the list of exceptions that were
     * suppressed by the receiver, unless both are the same instance.
     *
     * @param exception the exception to be added to the list of suppressed exceptions.
     */
    public static void a(Throwable receiver, Throwable exception) {
        // Same-instance pairs are skipped so an exception never lists itself among its own
        // suppressed exceptions.
        if (receiver != exception) {
            t7.b_2.a.a(receiver, exception);
        }
    }
}
