package app.arrays;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** The map builder CountryFlags calls: the standard library's mapOf. */
public final class Maps {
    private Maps() {}

    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
