package n7;

abstract class j_2 {

    /**
     * Creates a new lazy value that uses the specified initialization function [initializer].
     *
     * The returned instance synchronizes on itself.
     */
    public static h_2 a(y7.a_2 initializer) {
        // Mask bit 2 marks the lock as left out, so p_2 locks on itself.
        return new p_2(initializer, null, 2, null);
    }

}
