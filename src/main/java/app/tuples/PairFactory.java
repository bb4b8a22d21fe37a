package app.tuples;

import kotlin.Pair;

/**
 * Builds the key/value pairs that {@link app.collections.MapUtils} turns into maps.
 */
public final class PairFactory {
    private PairFactory() {
    }

    public static <A, B> Pair<A, B> to(A first, B second) {
        return new Pair<>(first, second);
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }
}
