package n7;

/**
 * Represents a value with lazy initialization.
 */
public interface h_2 {
    /**
     * Returns `true` if a value has been already initialized, and `false` otherwise.
     */
    boolean a();

    /**
     * Gets the lazily initialized value.
     */
    Object getValue();
}
