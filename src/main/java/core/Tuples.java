package core;

import kotlin.Pair;
import kotlin.TuplesKt;

/** The pair builder CountryFlags calls: the standard library's to. */
public final class Tuples {
    private Tuples() {}

    public static <A, B> Pair<A, B> to(A first, B second) {
        return TuplesKt.to(first, second);
    }
}
