/*
 * Builds the fixed version 1.8.21 that f_2 exposes as its constant i.
 */
package n7;

final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }

    public static final f_2 a() {
        return new f_2(1, 8, 21);
    }
}
