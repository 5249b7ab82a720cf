package functional;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface Predicate<T> {
    /**
     * Tests given input and returns `true` if it satisfies the predicate condition.
     *
     * @param input input parameter for this predicate
     * @return `true` if input satisfies this predicate, `false` otherwise.
     */
    boolean test(T input);
}
