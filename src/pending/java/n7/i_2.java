package n7;

public abstract class i_2 extends k_2 {
    /**
     * Creates a new lazy value that uses the specified initialization function.
     */
    public static h_2 a(y7.a_2 initializer) {
        // Delegates to j_2, so the returned value locks on itself.
        return j_2.a(initializer);
    }
}
